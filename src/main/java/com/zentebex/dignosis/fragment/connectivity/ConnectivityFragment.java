/*
 * Forms the shared base for the connectivity diagnostic screens. It classifies the active network,
 * checks the remote service with background HTTP requests, and then either hands the screen to the
 * MainNavigator host or shows a no-connectivity panel with email, SMS or call buttons.
 * checkConnectivity starts the flow, and onConnectionType and checkInternet route its outcomes,
 * while subclasses supply the message, frame and reset hooks. The connected, reachability, wanIp
 * and paused fields are state written by these callbacks and by the lifecycle. The navigator's
 * busy flag marks a diagnose-all run, in which screens chain one to the next.
 */
package com.zentebex.dignosis.fragment.connectivity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.core.ResultCallback;
import com.zentebex.dignosis.core.ScreenLifecycle;
import com.zentebex.dignosis.fragment.BaseFragment;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpRequest;
import com.zentebex.dignosis.network.HttpRequestTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.network.ResultType;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.config.AppConstants;
import com.zentebex.dignosis.util.InternetUtils;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.StringUtils;
import com.zentebex.dignosis.util.ViewUtils;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import vendor.analytics.session.SessionTracker;

public abstract class ConnectivityFragment extends BaseFragment implements
        ResultCallback, View.OnClickListener,
        ScreenLifecycle {

    /**
     * Connection codes returned by getConnectionType are 90 for Wi-Fi, 91 for mobile and 92 for no
     * network; 92 is also returned when no activity is attached.
     */
    protected final int codeNone = 0, codeSingle = 1,
            codeWifi = 90, codeMobile = 91, codeNoNetwork = 92;
    /**
     * parseWanStatus only ever sets this to true, so once set it stays true for the life of the
     * fragment unless a subclass clears it.
     */
    protected boolean connected = false;
    /**
     * Starts true and is overwritten with the result of each checkInternet call, in onPostExecute
     * on the main thread.
     */
    protected boolean zentebexConnected = true;
    /**
     * True between onPause and onResume; showNotification posts only while it is true, that is,
     * while the screen is in the background.
     */
    protected boolean paused = false;
    /**
     * Stays N/A until parseWanStatus reads a wan_ip value from a response.
     */
    private String wanIp = "N/A";

    public ConnectivityFragment() {
    }

    /**
     * The button is made visible and routed to onClick.
     */
    private void setupButton(LinearLayout noConnectivityView, int viewId) {
        Button btn = (Button) noConnectivityView.findViewById(viewId);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this);
    }

    /**
     * Collects a user id and a short message, then passes them to sendShortMessage as the KeyValue
     * name and value, with why as the message type. Cancel only hides the keyboard and closes the
     * dialog. The layout is inflated against the fragment view without attaching it, so the dialog
     * alone holds it.
     */
    private void showEmailDialog(final int why) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View popupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_short_message,
                (ViewGroup) getView(),
                false
        );
        builder.setView(popupView);

        final AlertDialog dialog = builder.create();

        popupView.findViewById(R.id.tv_cancel_email).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                StringUtils.hideKeyboard(ConnectivityFragment.this.getActivity());
                dialog.dismiss();
            }
        });
        popupView.findViewById(R.id.btn_send_email).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                StringUtils.hideKeyboard(ConnectivityFragment.this.getActivity());
                final KeyValue item = new KeyValue();
                EditText etId = (EditText) popupView.findViewById(R.id.et_user_id);
                item.setName(etId.getText().toString());
                EditText etSM = (EditText) popupView.findViewById(R.id.et_short_message);
                item.setValue(etSM.getText().toString());
                sendShortMessage(why, item);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only a connected Wi-Fi or mobile network counts. Any other active type, such as an Ethernet
     * link, or a Wi-Fi network that is still connecting, falls through to codeNoNetwork, so it
     * returns 92.
     */
    public final int getConnectionType() {
        if (getActivity() == null) {
            return codeNoNetwork;
        }

        ConnectivityManager connManager
                = (ConnectivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        int type = codeNoNetwork;

        if (null != info) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                type = codeWifi;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
                type = codeMobile;
            }
        }
        return type;
    }

    /**
     * When some network is up, the remote check runs and its response comes back to this fragment,
     * which is registered as the request's ResultCallback. When no network is up, onConnectionType
     * gets the local classification directly, so the no-network panel appears without any request.
     */
    public final void checkConnectivity() {
        if (NetworkUtils.isNetworkConnected(getActivity(), false)) {
            HttpRequestTask requestTask = new HttpRequestTask(null, ResultType.TYPE_MESSAGE, this);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            requestTask.executeOnExecutor(executor, new HttpRequest("https://isp.example/ndoc/verify_user.php"));
            // The thread ends once the request has run.
            executor.shutdown();
        } else {
            onConnectionType(getConnectionType());
        }
    }

    public abstract String getDescription();

    public abstract DeviceInfoReport getDiagnoseItem();

    public abstract int getFrameId();

    public final String getColorHex(final int color) {
        return ViewUtils.getHexColor(getActivity(), color);
    }

    public final String getWanIp() {
        return this.wanIp;
    }

    /**
     * Returns N/A when no WifiManager is given; otherwise the address is resolved from the current
     * connection info together with the network interface that NetworkUtils matches to it.
     */
    public final String getWifiMacAddress(final WifiManager wifiManager) {
        String macAddress = "N/A";

        if (null != wifiManager) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = NetworkUtils.getMacAddress(wifiInfo, NetworkUtils.getNetworkInterface(wifiInfo));
        }
        return macAddress;
    }

    public final String getWifiIp(final WifiManager wifiManager) {
        if (wifiManager == null) {
            return "N/A";
        }
        // The DHCP-assigned address arrives as an int, which NetworkUtils turns into a dotted
        // string.
        return NetworkUtils.intToIpString(wifiManager.getDhcpInfo().ipAddress);
    }

    /**
     * Arguments reach the format in the order bgColor, width, textColor, text. So the resource's
     * first placeholder gets bgColor and its second gets width.
     */
    public final String formatString(int id, String bgColor, String textColor, String text, String width) {
        return String.format(Locale.getDefault(), getString(id), bgColor, width, textColor, text);
    }

    /**
     * Unlike formatString, the arguments reach the format in the order they are passed, with
     * colspan first as an integer.
     */
    public final String formatStringWithInt(int id, int colspan, String bgColor, String textColor, String title) {
        return String.format(Locale.getDefault(), getString(id), colspan, bgColor, textColor, title);
    }

    public abstract String buildMessage(boolean includeBasicInfo, boolean html, KeyValue userInfo);

    public String getTagName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Looks the IP up in the ARP table through NetworkUtils and returns the MAC address held in
     * that entry.
     */
    protected final String lookupMacAddress(String ipAddress) {
        return NetworkUtils.getArpEntry(ipAddress).getMacAddress();
    }

    public final boolean parseWanStatus(String br) {
        try {
            final JSONObject responseObject = new JSONObject(br);
            wanIp = responseObject.has("wan_ip") ? responseObject.getString("wan_ip") : "N/A";
            if (responseObject.has("status")) {
                final int status = responseObject.getInt("status");
                if (status > 0) {
                    connected = true;
                }
            }
        } catch (JSONException jse) {
            Logger.logException(jse);
        }
        return connected;
    }

    /**
     * A busy navigator marks a diagnose-all run; with no navigator, the run counts as not running.
     */
    protected final boolean isDiagnoseAllRunning() {

        MainNavigator listener = getListener();
        return listener != null && listener.isBusy();
    }

    /**
     * Each call gets its own single-thread executor, so concurrent checks do not queue behind one
     * another. It is shut down once the check is handed to it, so its thread ends with the check.
     */
    public void checkInternet(final boolean showMessage) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Success means the response is JSON with a data key whose value itself parses as
                // a JSON object. A failed request, a non-JSON body or a malformed data value all
                // land in the catch and give false.
                boolean connectivityStatus = false;
                try {
                    HttpRequest request = new HttpRequest("https://isp.example/ndoc/verify_user.php");
                    final String response = InternetUtils.executeRequest(request);

                    final JSONObject jsonWithData = new JSONObject(response);
                    JSONObject itemObject = null;

                    if (jsonWithData.has("data")) {
                        itemObject = new JSONObject(jsonWithData.getString("data"));
                    }

                    connectivityStatus = itemObject != null;

                } catch (Exception e) {
                    Logger.logWarning(getTagName(), "isInternetAvailable: " + e.toString());
                }
                return connectivityStatus;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                super.onPostExecute(status);
                // onPostExecute runs on the main thread, so the flag and the panel are updated
                // there.
                zentebexConnected = status;

                // Without showMessage, the outcome goes to onNoConnectivity for the subclass to
                // handle. With it, the panel appears only if the fragment is still ready: email
                // and call buttons when the service answered, SMS and call buttons when it did
                // not.
                if (!showMessage) {
                    onNoConnectivity(status);
                } else if (isReady()) {
                    if (zentebexConnected) {
                        showNoConnectivityView(getString(R.string.non_zentebex_connected),
                                R.id.btn_no_connectivity_email, R.id.btn_no_connectivity_call);
                    } else {
                        showNoConnectivityView(getString(R.string.call_zentebex),
                                R.id.btn_no_connectivity_sms, R.id.btn_no_connectivity_call);
                    }
                }
            }
        }.executeOnExecutor(executor);
        executor.shutdown();
    }

    /**
     * A response counts only if the fragment is still ready to show it and the status code is 200;
     * a null response or any other code is rejected.
     */
    protected boolean isResponseOk(HttpResponseItem response) {
        return isReady() && response != null
                && response.getResponseCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Events are sent only while the fragment is added, and the name is prefixed during a
     * diagnose-all run. For example, screen Wifi with event Notification gives the diagnose-all
     * status followed by Wifi Notification. Tracker failures are logged and never reach the
     * caller.
     */
    public final void logFlurryEvent(String name) {
        if (!isAdded()) {
            return;
        }
        try {
            String screenName = isDiagnoseAllRunning() ? AppConstants.STATUS_DIAGNOSE_ALL + " " : "";
            screenName += getScreenName() + " " + name;
            SessionTracker.logEvent(screenName);
            Logger.logInfo("Flurry", screenName);
        } catch (Exception exception) {
            Logger.logException(exception);
        }

    }

    /**
     * During a diagnose-all run the type is neither logged nor acted on. In every ready case the
     * frame's progress bar ends up hidden.
     */
    protected void onConnectionType(final int connectionType) {
        if (!isReady()) {
            return;
        }

        String status;
        if (!isDiagnoseAllRunning()) {
            // No network shows the panel with SMS and call buttons. Mobile hands this fragment to
            // the navigator for its own frame. Wi-Fi starts a visible internet check, whose result
            // picks the panel later. Any other code only logs.
            if (connectionType == codeNoNetwork) {
                status = "Not Connected";
                logFlurryEvent("You are not connected");
                showNoConnectivityView(getString(R.string.call_zentebex),
                        R.id.btn_no_connectivity_sms, R.id.btn_no_connectivity_call);
            } else if (connectionType == codeMobile) {
                status = "Mobile Connected";

                if (getListener() != null) {
                    MainNavigator listener = getListener();
                    if (listener != null) {
                        listener.attachFragment(getFrameId(), this);
                    }
                }
            } else if (connectionType == codeWifi) {
                status = "WiFi Connected";
                checkInternet(true);
            } else {
                status = "Provider Connected";
            }
            Logger.logInfo(getTagName(), status);
        }
        setDiagnoseState(getFrameId(), false);
    }

    /**
     * Does nothing when the host is gone, so it can be called after detach without effect.
     */
    protected void setDiagnoseState(int id, boolean enable) {
        if (getListener() != null) {
            MainNavigator listener = getListener();
            if (listener != null) {
                listener.setProgressVisible(id, enable);
            }
        }
    }

    /**
     * The default only logs and hides the progress bar. status is true when the internet check
     * succeeded.
     */
    public void onNoConnectivity(final boolean status) {
        // A true status logs as Internet and false as No Internet; subclasses can override this to
        // act on the outcome of a silent checkInternet call.
        final String code = status ? "Internet" : "No Internet";
        Logger.logInfo(getTagName(), "No connectivity ("+code+") test for " + getTagName());
        setDiagnoseState(getFrameId(), false);
    }

    protected final void notifyById(final int resId) {
        // getString needs an attached context, so the message is dropped when the fragment is not
        // ready.
        if (!isReady()) {
            return;
        }
        showNotification(getString(resId));
    }

    /**
     * Posts only while paused, so a result that finishes in the background still reaches the user,
     * and tapping the notification opens DiagnoseActivity. Because the notification id is fixed at
     * 1, each new notification replaces the previous one.
     */
    protected final void showNotification(final String message) {

        if (!paused) {
            return;
        }

        final Activity activity = getActivity();
        final Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final Intent intent = new Intent(activity, DiagnoseActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every
        // notification, updating its extras in place.
        final PendingIntent finalIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity)
                .setSound(notificationSound)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(finalIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(message + " finished")
                .setContentTitle(getString(R.string.app_name));

        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationBuilder.build());
        logFlurryEvent("Notification");
    }

    /**
     * Acts only during a diagnose-all run and sets the busy flag to the value given, so false ends
     * the run and true keeps it going.
     */
    protected final void diagnoseAllDone(boolean finished) {
        MainNavigator listener = getListener();
        if (listener != null && listener.isBusy()) {
            Logger.logInfo(getTagName(), "diagnose all completed");
            listener.setBusy(finished);
        }
    }

    @Override
    public void onShareError() {
        Logger.logWarning(getTagName(), "Check log for error");
    }

    public abstract void resetDiagnose();

    /**
     * Continues a diagnose-all run by attaching the next fragment into that fragment's own frame;
     * outside a run, or with a null fragment, nothing happens.
     */
    protected void diagnoseFrom(ConnectivityFragment fragment) {
        MainNavigator listener = getListener();
        if (listener != null && listener.isBusy() && fragment != null) {
            Logger.logInfo("DIAGNOSE_ALL", "Diagnose all from " + this.getTagName()
                    + " for " + fragment.getClass().getSimpleName());
            listener.attachFragment(fragment.getFrameId(), fragment);
        }
    }

    /**
     * resIds must hold at least one id. Only the first id picks the button set, and any further id
     * just decides whether the call button is added, whatever its value. A blank message hides the
     * status text. For example, the ids sms and call on a frame other than network response or
     * Wi-Fi inspector show only the call button.
     */
    protected final void showNoConnectivityView(String message, Integer... resIds) {
        View fragmentView = getView();
        if (fragmentView != null) {
            final LinearLayout noConnectivityView = (LinearLayout) fragmentView.findViewById(R.id.no_connectivity_view);
            if (noConnectivityView != null) {
                noConnectivityView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) noConnectivityView.findViewById(R.id.tv_connectivity_status);
                tv.setText(message);
                noConnectivityView.findViewById(R.id.btn_no_connectivity_ok).setOnClickListener(this);

                if (StringUtils.isNotBlank(message)) {
                    ((TextView) noConnectivityView.findViewById(R.id.tv_connectivity_status)).setText(message);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    noConnectivityView.findViewById(R.id.tv_connectivity_status).setVisibility(View.GONE);
                }
                noConnectivityView.findViewById(R.id.btn_no_connectivity_ok).setOnClickListener(this);

                final int buttonId = resIds[0];
                switch (buttonId) {
                    case R.id.btn_diagnose_email:
                        setupButton(noConnectivityView, R.id.btn_diagnose_email);
                        break;
                    case R.id.btn_no_connectivity_email:
                        setupButton(noConnectivityView, buttonId);
                        if (resIds.length > 1) {
                            setupButton(noConnectivityView, R.id.btn_no_connectivity_call);
                        }
                        break;
                    case R.id.btn_no_connectivity_sms:
                        final int frameId = getFrameId();
                        // The SMS button is shown only on these two frames; elsewhere the SMS case
                        // can show nothing but the call button.
                        if (frameId == R.id.network_response_frame || frameId == R.id.wifi_inspector_frame) {
                            setupButton(noConnectivityView, R.id.btn_no_connectivity_sms);
                        }
                        if (resIds.length > 1) {
                            setupButton(noConnectivityView, R.id.btn_no_connectivity_call);
                        }
                        break;
                    case R.id.btn_no_connectivity_call:
                        setupButton(noConnectivityView, R.id.btn_no_connectivity_call);
                        break;
                }
            }
        }
    }

    public abstract void sendShortMessage(final int messageTypeId, final KeyValue userInfo);

    @Override
    public void onShareCancel() {
        Logger.logInfo(getTagName(), "Canceled by user");
    }

    @Override
    public void onShareSuccess() {
        Logger.logInfo(getTagName(), "Sharing Success");
        ViewUtils.showSnackbar(getView(), "Email sent", Snackbar.LENGTH_SHORT);
    }

    /**
     * The email buttons open the message dialog with type 1, and the SMS buttons send type 0 with
     * no user info. OK hands the frame back to the navigator with no fragment, and call opens the
     * dialer without placing the call.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_diagnose_email:
            case R.id.btn_email:
                logFlurryEvent(AppConstants.STATUS_EMAIL_SENT);
                showEmailDialog(1);
                break;
            case R.id.btn_sms:
                logFlurryEvent(AppConstants.STATUS_SMS_SENT);
                sendShortMessage(0, null);
                break;
            case R.id.btn_no_connectivity_ok:
            case R.id.btn_ok:
                MainNavigator mn = getListener();
                if (mn != null) {
                    mn.attachFragment(getFrameId(), null);
                }
                break;
            case R.id.btn_no_connectivity_call:
                logFlurryEvent("calling provider");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:000-000-00-00-00"));
                startActivity(callIntent);
                break;
            case R.id.btn_no_connectivity_email:
                // The body fills the sales_email template with the stored email and contact
                // number, and this fragment is passed to EmailTask as its callback together with a
                // new progress dialog.
                new EmailTask(new ProgressDialog(getActivity()), this).execute(
                        getString(R.string.subject_potential_customer),
                        String.format(Locale.getDefault(), getString(R.string.sales_email),
                                SettingsKeys.getEmail(), SettingsKeys.getContactNo()),
                        "sales@isp.example");
                break;
            case R.id.btn_no_connectivity_sms:
                logFlurryEvent(AppConstants.STATUS_SMS_SENT);
                sendShortMessage(0, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
