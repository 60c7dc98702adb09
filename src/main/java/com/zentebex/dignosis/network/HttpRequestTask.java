/*
 * Runs one HttpRequest off the main thread and hands the parsed HttpResponseItem to a weakly held
 * ResultCallback. The body must be JSON with a response_code. On 200, ResponseParser reads it
 * according to the requestType given to the constructor; otherwise the data string becomes the
 * message. The optional progress dialog is shown before the request and dismissed after the
 * callback.
 */
package com.zentebex.dignosis.network;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zentebex.dignosis.core.ResultCallback;
import com.zentebex.dignosis.util.InternetUtils;
import com.zentebex.dignosis.util.Logger;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestTask extends
		AsyncTask<HttpRequest, Void, HttpResponseItem> {

	private ProgressDialog progressDialog = null;

	private WeakReference<ResultCallback> callbackRef = null;

	private int requestType;

	public HttpRequestTask(ProgressDialog progressDialog, int requestType,
			ResultCallback callback) {
		this.progressDialog = progressDialog;
		this.callbackRef = new WeakReference<ResultCallback>(callback);
		this.requestType = requestType;
	}

	@Override
	protected HttpResponseItem doInBackground(HttpRequest... request) {
		HttpResponseItem httpResponseItem = null;

		// Only the first request is used; any further arguments are ignored.
		if (request[0] != null) {
			String response = InternetUtils.executeRequest(request[0]);

			if (response == null) {
				return null;
			}

			try {
				JSONObject jsonObject = new JSONObject(response);

				// A body without response_code leaves the result null, so the callback is never
				// called.
				if (jsonObject.has("response_code")) { 
					int responseCode = jsonObject.getInt("response_code");

					httpResponseItem = new HttpResponseItem();

					if (responseCode == HttpURLConnection.HTTP_OK) {
						httpResponseItem = new ResponseParser().parseResponse(
								this.requestType, jsonObject);
					} else {
						httpResponseItem.setMessage(jsonObject.getString("data"));
						httpResponseItem.setResponseCode(responseCode);
					}
				}
			} catch (JSONException e) {
				// If the data field or the parser throws, the empty item created above is still
				// returned, with response code 0 and no message.
				Logger.logException(e);
			}
		}

		return httpResponseItem;
	}

	@Override
	protected void onPostExecute(HttpResponseItem result) {
		super.onPostExecute(result);

		if (this.callbackRef != null) {
			ResultCallback callback = this.callbackRef.get();

			// A null result, from no response or an unusable body, is not reported to the callback
			// at all.
			if (result != null&& callback!=null) {
				callback.onResult(result);
			}

			this.callbackRef.clear();
		}

		try {
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		this.progressDialog = null;
		this.callbackRef = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (this.progressDialog != null) {
			this.progressDialog.setMessage("Please wait");
			this.progressDialog.show();
		}
	}
}
