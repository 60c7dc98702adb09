/*
 * Sends one HTML email from a background thread and reports the outcome to a screen that is held
 * only weakly. onPreExecute shows the optional progress dialog and makes cancelling the dialog
 * cancel the task. doInBackground opens an authenticated SSL SMTP session, sends the message and
 * turns any exception into false. onPostExecute or onCancelled then dismisses the dialog, calls
 * the matching ScreenLifecycle method if the screen still exists, and drops the references.
 */
package com.zentebex.dignosis.network;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.core.ScreenLifecycle;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.ValueResolver;

import java.lang.ref.WeakReference;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one HTML email over SMTP with SSL and reports to a ScreenLifecycle host: onShareSuccess on
 * success, onShareError on failure, onShareCancel on cancel.
 */
public class EmailTask extends AsyncTask<String, Void, Boolean> {

	private ProgressDialog progressDialog = null;

	/**
	 * Weak so that a running task does not keep a finished screen alive; if the screen has been
	 * collected by the end, no callback is made.
	 */
	private WeakReference<ScreenLifecycle> callbackRef = null;

	public EmailTask(ProgressDialog progressDialog, ScreenLifecycle callback) {
		this.progressDialog = progressDialog;
		callbackRef = new WeakReference<>(callback);
	}

	private void dismissProgress() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}

	@Override
	protected Boolean doInBackground(String... strings) {
		final String username = ValueResolver.passThrough("app@relay.example");
		// Exactly three arguments selects the first recipient, and any other count selects the
		// second; the third argument is never read, so it only acts as this switch.
		String to = ValueResolver.passThrough(strings.length == 3 ? "leads@relay.example" : "support@relay.example");

		final String password = ValueResolver.passThrough("YOUR_SMTP_PASSWORD");
		final String host = ValueResolver.passThrough("relay.example");

		try {
			Properties props = new Properties();
			props.put("mail.smtp.auth", "true");
			props.setProperty("mail.transport.protocol", "smtp");
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", AppConfig.SMTP_PORT);
			props.put("mail.smtp.ssl.trust", host);

			Session session = Session.getInstance(props,
					new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password);
						}
					});
			session.setDebug(false);

			// Define message
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(username));
			message.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(to));
			// strings[0] is the subject and strings[1] the HTML body; with fewer than two
			// arguments, the index error is caught below and the task returns false.
			message.setSubject(strings[0]);
			message.setContent(strings[1], "text/html");

			// send the message
			Transport transport = session.getTransport();
			transport.connect();
			// close runs in finally so the connection is released even when sending throws.
			try {
				transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
			} finally {
				transport.close();
			}

			Logger.logInfo(getClass().getSimpleName(), "Email sent");
			return true;
		} catch (Exception e) {
			Logger.logInfo(getClass().getSimpleName(), e.getMessage());
			Logger.logException(e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);

		dismissProgress();

		if (this.callbackRef != null) {
			ScreenLifecycle dialogHost = this.callbackRef.get();

			if (dialogHost != null) {
				if (isSuccess) {
					dialogHost.onShareSuccess();
				} else {
					dialogHost.onShareError();
				}
			}

			// Clearing and nulling the references means the finished task holds neither the screen
			// nor the dialog.
			this.callbackRef.clear();
		}

		this.callbackRef = null;
		this.progressDialog = null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		dismissProgress();

		if (this.callbackRef != null) {
			ScreenLifecycle callback = this.callbackRef.get();

			if (callback != null) {
				callback.onShareCancel();
			}

			this.callbackRef.clear();
		}

		this.callbackRef = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (this.progressDialog != null) {
			this.progressDialog.setMessage("Please wait");
			this.progressDialog.show();
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt the send in progress, and it routes the ending
					// through onCancelled.
					cancel(true);
				}
			});
		}
	}
}
