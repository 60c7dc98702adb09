/*
 * Drives a combined network diagnosis screen made of section cards, each holding a frame whose
 * fragment toggleSection adds or removes, while resetSection and resetAllSections return cards to
 * closed and hide the status panel. setBusy starts a request to the verify_user endpoint with this
 * activity as its callback, and onResult, sometimes followed by the background check in
 * checkInternetConnection, picks the message and buttons that showNoConnectivityView puts on the
 * status panel. From that panel the short message dialog leads to sendDiagnoseEmail, which builds
 * one HTML report from the five section fragments and hands it to an EmailTask. A connectivity
 * receiver, registered in onResume and unregistered in onPause, keeps the no-internet label
 * current, and every onStart sends users lacking a stored email or contact number to the settings
 * screen.
 */
package com.zentebex.dignosis.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.NetworkResponseFragment;
import com.zentebex.dignosis.layers.presentation.main.NavigationActivity;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.core.ResultCallback;
import com.zentebex.dignosis.core.ScreenLifecycle;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.activeusers.ActiveUsersFragment;
import com.zentebex.dignosis.datausage.DataUsageFragment;
import com.zentebex.dignosis.speedtest.SpeedTestFragment;
import com.zentebex.dignosis.wifi.WifiInspectorFragment;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpRequest;
import com.zentebex.dignosis.network.HttpRequestTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.network.ResultType;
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

/**
 * State shared by the flow below: sharing is written by setBusy and read by isBusy, resumed is set
 * in onResume, cleared in onPause and gates showFragment, providerUser is overwritten by each
 * finished checkInternetConnection, and startTimeMillis is the base of the elapsed time logged in
 * onResult. resumed starts true, so fragments can be shown before the first onResume.
 */
public class DiagnoseAllActivity extends AppCompatActivity implements MainNavigator, ScreenLifecycle, ResultCallback {
    /**
     * Instance of the app tool bar.
     */
    private Toolbar toolbar;
    /**
     * Title of this activity to show in tool bar screen.
     */
    protected CharSequence title;
    /**
     * Timer to measure the overall Diagnose time
     */
    protected long startTimeMillis = 0L;
    /**
     * Keeps the instance of wifi manager to be passed to all fragments
     */
    protected WifiManager wifiManager = null;
    /**
     * Root Activity layout to show snackbar and dialogs
     */
    protected LinearLayout rootLayout = null;
    /**
     * Defines if user is sharing or not.
     */
    protected boolean sharing = false;
    /**
     * Tells whether this activity is resumed.
     */
    protected boolean resumed = true;
    /**
     * Whether the connected network belongs to the provider, true until checked.
     */
    protected boolean providerUser = true;

    /**
     * Network connection state listener
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each connectivity broadcast that arrives while the
            // receiver is registered, between onResume and onPause.
            updateNoInternetView();
        }
    };

    /**
     * Returns an empty string for a null fragment or an empty description; otherwise a heading
     * line followed by the description, so a description of "abc" gives "Network Response\nabc".
     */
    private String networkResponseText(NetworkResponseFragment networkResponseFragment) {
        String responseText = "";
        if(networkResponseFragment==null){
            return  responseText;
        }
        String text = networkResponseFragment.getDescription();
        if (StringUtils.isNotEmpty(text)) {
            responseText += "Network Response\n" + text;
        }
        return  responseText;
    }

    /**
     * Same rule as networkResponseText with the heading "Wifi Inspector": a null fragment or an
     * empty description gives an empty string.
     */
    private String wifiInspectorText(WifiInspectorFragment wifiInspectorFragment) {
        String responseText = "";
        if(wifiInspectorFragment==null){
            return  responseText;
        }
        String text = wifiInspectorFragment.getDescription();
        if (StringUtils.isNotEmpty(text)) {
            responseText += "Wifi Inspector\n" + text;
        }
        return  responseText;
    }

    /**
     * Update no internet view
     */
    private void updateNoInternetView() {
        // The label is looked up on each call and the method does nothing when the current layout
        // lacks it; only the Wifi case reaches the network, and it does so asynchronously.
        TextView textView = (TextView) findViewById(R.id.tv_no_internet_connect);
        if (textView != null) {
            String text = "";
            switch (getNetworkType()) {
                case 0:
                    // No connectivity
                    text = getString(R.string.not_connected_with_internet);
                    break;
                // In the Wifi case text stays empty, so the label is hidden at once; the
                // background check later shows or hides it again from its result code.
                case 1:
                    // Wifi Connected
                    checkInternetConnection(false);
                    break;
                case 2:
                    // Mobile Connected
                    text = getString(R.string.not_connected_with_wifi);
                    break;
            }
            if (StringUtils.isNotEmpty(text)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else {
                // Hide view
                textView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Send the complete diagnosis report by email
     *
     * @param keyValue user id and short message, may be null
     */
    private void sendDiagnoseEmail(KeyValue keyValue) {
        // Each lookup returns the fragment now attached to that section's frame; a section never
        // opened, closed again, or cleared by resetAllSections has none.
        SpeedTestFragment speedTestFragment = (SpeedTestFragment) getFragment(R.id.speed_test_frame);
        WifiInspectorFragment wifiInspectorFragment = (WifiInspectorFragment) getFragment(R.id.wifi_inspector_frame);
        ActiveUsersFragment activeUsersFragment = (ActiveUsersFragment) getFragment(R.id.active_users_frame);
        DataUsageFragment dataUsageFragment = (DataUsageFragment) getFragment(R.id.data_usage_frame);
        NetworkResponseFragment networkResponseFragment = (NetworkResponseFragment) getFragment(R.id.network_response_frame);

        // All five sections must be present because each contributes a block to the report; one
        // missing fragment aborts with an error snackbar and no email task is started.
        if (speedTestFragment == null || wifiInspectorFragment == null || activeUsersFragment == null || dataUsageFragment == null || networkResponseFragment == null) {
            ViewUtils.showSnackbar(getRootView(), getString(R.string.error_message), Snackbar.LENGTH_SHORT);
            return;
        }
        // Append html to email body
        String bodyText = getString(R.string.email_html_start);
        DeviceInfoReport diagnoseAllItem = speedTestFragment.getDiagnoseItem();
        // The MAC address read through wifiManager is also the key for the vendor lookup, so the
        // device type is whatever VendorDatabase returns for that address.
        String macAddress = speedTestFragment.getWifiMacAddress(wifiManager);
        diagnoseAllItem.setMacAddress(macAddress);
        VendorDatabase vendorDatabase = new VendorDatabase(this);
        String vendor = vendorDatabase.getVendorName(macAddress);
        diagnoseAllItem.setDeviceType(vendor);
        diagnoseAllItem.setLocalIp(speedTestFragment.getWifiIp(getWifiManager()));

        // Start table
        bodyText += getString(R.string.email_table_start);
        String headerBackground = ViewUtils.getHexColor(this, R.color.header_bg);
        String bodyBackground = ViewUtils.getHexColor(this, R.color.description_bg);

        // Append diagnose ALl device info html
        if (keyValue != null) {
            // These two rows appear only when keyValue is non-null; the dialog always passes one,
            // though its strings may be empty.
            bodyText += diagnoseAllItem.formatRow(getString(R.string.email_basic_info), "User ID", keyValue.getName(), 4, headerBackground, bodyBackground, 4);
            bodyText += diagnoseAllItem.formatRow(getString(R.string.email_basic_info), "Message", keyValue.getValue(), 4, headerBackground, bodyBackground, 4);
        }

        // Append base diagnose device info html
        bodyText += speedTestFragment.formatStringWithInt(R.string.email_diagnosis_name, 8, speedTestFragment.getColorHex(R.color.colorPrimary), ViewUtils.getHexColor(this, R.color.white), "Diagnose All");
        // buildInfoHtml runs on a second getDiagnoseItem() result; the MAC, vendor and local IP
        // set above appear in it only if that call returns the same object as before.
        bodyText += speedTestFragment.getDiagnoseItem().buildInfoHtml(this, 4, 4);
        bodyText += getString(R.string.email_table_end);
        // Section blocks follow in a fixed order, speed test, Wifi inspector, active users, data
        // usage, network response, separated by <br/> with none after the last, and each gets the
        // same arguments.
        bodyText += "<br/>";
        // append Speed test html
        bodyText += speedTestFragment.buildMessage(false, false, null) + "<br/>";
        // Append Wifi inspector html
        bodyText += wifiInspectorFragment.buildMessage(false, false, null) + "<br/>";
        // Append Active users
        bodyText += activeUsersFragment.buildMessage(false, false, null) + "<br/>";
        // Append Data usage
        bodyText += dataUsageFragment.buildMessage(false, false, null) + "<br/>";
        // Append Network response
        bodyText += networkResponseFragment.buildMessage(false, false, null);
        bodyText += getString(R.string.email_format_end);
        bodyText += getString(R.string.email_html_end);
        // The subject format takes two arguments: the complete test report label and the contact
        // number from SettingsKeys.
        String subject = String.format(Locale.getDefault(), getString(R.string.subject), getString(R.string.complete_test_report), SettingsKeys.getContactNo());

        ProgressDialog progressDialog = new ProgressDialog(this);
        EmailTask emailTask = new EmailTask(progressDialog, this);
        // The Email Sent event is logged right after execute is called, with no check of the
        // task's outcome.
        emailTask.execute(subject, bodyText);
        logMessage(AppConstants.STATUS_EMAIL_SENT);
    }

    /**
     * Set button visibility and adds listeners to them
     */
    private void setButtonListener(LinearLayout relativeLayout, int id, View.OnClickListener listener) {
        // The id must name a Button inside the given layout, because the lookup result is used
        // without a null check; this method only makes a button visible, never hides it.
        Button button = (Button) relativeLayout.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /**
     * Show email dialog
     */
    private void showShortMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set layout to dialog
        final View shortMessageView = LayoutInflater.from(this).inflate(R.layout.dialog_short_message, (ViewGroup) getRootView(), false);
        // The view was inflated against the root view with attachToRoot false, so its layout
        // parameters resolve while the dialog, not the root, takes the view.
        builder.setView(shortMessageView);
        final AlertDialog dialog = builder.create();

        // Cancel button
        shortMessageView.findViewById(R.id.tv_cancel_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissal, both here and on send, so it does not
                // stay up after the dialog's fields are gone.
                StringUtils.hideKeyboard(DiagnoseAllActivity.this);
                dialog.dismiss();
            }
        });

        // Send button
        shortMessageView.findViewById(R.id.btn_send_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.hideKeyboard(DiagnoseAllActivity.this);
                KeyValue keyValue = new KeyValue();
                // getText() yields the field content as a string, empty when the field was left
                // blank, so the user id and message may both be empty.
                keyValue.setName(((EditText) shortMessageView.findViewById(R.id.et_user_id)).getText().toString());
                keyValue.setValue(((EditText) shortMessageView.findViewById(R.id.et_short_message)).getText().toString());
                // The report is built and the email task started before the dialog is dismissed; a
                // missing section shows its snackbar on the root view while the dialog closes.
                sendDiagnoseEmail(keyValue);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * return text of it it is not empty
     */
    private String activeUsersText(ActiveUsersFragment activeUsersFragment) {
        String responseText = "";
        if (activeUsersFragment == null) {
            return responseText;
        }

        String text = "";
        if (StringUtils.isNotEmpty(text)) {
            responseText += "Active Users\n" + text;
        }
        return responseText;
    }

    /**
     * Hide connectivity view
     */
    protected final void hideNoConnectivityView() {
        // Does nothing when rootLayout is null or lacks the share_diagnose_all_result group; the
        // panel itself is expected inside that group.
        View rootView = getRootView();
        if (rootView != null) {
            LinearLayout viewGroup = (LinearLayout) rootView.findViewById(R.id.share_diagnose_all_result);
            if (viewGroup != null) {
                View noConnectivityView = viewGroup.findViewById(R.id.no_connectivity_view);
                noConnectivityView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validate json result status check
     */
    public final boolean isStatusOk(String message) {
        // Returns true only for a JSON object whose status is an integer above zero: {"status":1}
        // gives true, {"status":0} or {} gives false, and text that is not a JSON object is logged
        // and gives false.
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("status")) {
                return jsonObject.getInt("status") > 0;
            }
        } catch (JSONException e1) {
            Logger.logException(e1);
        }
        return false;
    }

    /**
     * Check whether the connected network belongs to the provider
     */
    public void checkInternetConnection(final boolean showNoConnectivity) {
        // The check runs off the main thread and applies its result on the main thread in
        // onPostExecute; showNoConnectivity selects whether that result drives the status panel or
        // only the no-internet label.
        AsyncTask<Void, Void, Integer> checkConnectivity = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    HttpRequest request = new HttpRequest("https://provider.example/ndoc/verify_user.php");
                    String response = InternetUtils.executeRequest(request);
                    // Any failure from here on, in the request, the JSON parse or a missing
                    // status, falls to the catch and yields 0, the same code as a response with no
                    // data field.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject dataJson = null;
                    if (jsonObject.has("data")) {
                        // The data value is read as text and parsed again as its own JSON object,
                        // and only that inner status chooses between 1 and 2.
                        String data = jsonObject.getString("data");
                        dataJson = new JSONObject(data);
                    }
                    if (dataJson == null) {
                        return 0;
                    }
                    // For example {"data":"{\"status\":3}"} gives 1, an inner status of 0 or less
                    // gives 2, and a response with no data gives 0.
                    if (dataJson.getInt("status") > 0) {
                        return 1;
                    }
                    return 2;
                } catch (Exception e) {
                    Logger.logWarning(getClass().getSimpleName(), "isInternetAvailable: " + e.toString());
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                Logger.logInfo(getClass().getSimpleName(), integer.toString());
                // providerUser becomes true only for code 1, so a failed check (0) and a
                // non-provider network (2) both clear it.
                providerUser = integer == 1;
                // With showNoConnectivity set, code 1 shows the email option as a verified
                // provider user gets it, 2 the non-provider panel and 0 the call panel. Without
                // it, code 1 hides the status label.
                if (showNoConnectivity) {
                    if (integer == 1) {
                        showNoConnectivityView(null, R.id.btn_diagnose_email);
                    } else if (integer > 0) {
                        showNoConnectivityView(getString(R.string.non_zentebex_connected), R.id.btn_no_connectivity_email, R.id.btn_no_connectivity_call);
                    } else {
                        showNoConnectivityView(getString(R.string.call_zentebex), R.id.btn_no_connectivity_sms);
                    }
                } else {
                    // Whichever of updateNoInternetView and this callback runs last decides the
                    // label's text and visibility.
                    TextView textView = (TextView) findViewById(R.id.tv_no_internet_connect);
                    if (textView != null) {
                        String text = "";
                        if (integer == 0) {
                            text = getString(R.string.call_zentebex);
                        } else if (integer == 2) {
                            text = getString(R.string.wifi_connected_no_zentebex);
                        }

                        if (StringUtils.isNotEmpty(text)) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
        // Each check gets its own new single-thread executor, shut down once the check is handed
        // to it. Checks started close together can finish in any order, and the last one to
        // finish sets the view.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        checkConnectivity.executeOnExecutor(executor);
        executor.shutdown();
    }

    public void logMessage(String messageStr) {
        // Every event name carries the Diagnose All prefix and a space, so STATUS_EMAIL_SENT is
        // logged as "Diagnose All Email Sent".
        SessionTracker.logEvent(AppConstants.STATUS_DIAGNOSE_ALL + " " + messageStr);
    }

    /**
     * Display the connectivity status message with options to call, email or dismiss
     */
    protected final void showNoConnectivityView(String connectivityMessage, Integer... buttonId) {
        // At least one button id must be passed, because buttonId[0] is read with no length check;
        // the panel is also expected inside share_diagnose_all_result.
        View rootView = getRootView();
        if (rootView != null) {
            LinearLayout viewGroup = (LinearLayout) rootView.findViewById(R.id.share_diagnose_all_result);
            if (viewGroup != null) {
                final LinearLayout noConnectivityView = (LinearLayout) viewGroup.findViewById(R.id.no_connectivity_view);
                // One listener serves every panel button and dispatches on the clicked view's id;
                // it is rebuilt on each call and replaces the listener on each button this call
                // wires.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {

                            case R.id.btn_no_connectivity_sms:
                                callSupport();
                                break;
                            case R.id.btn_diagnose_email:
                                showShortMessageDialog();
                                break;
                            case R.id.btn_no_connectivity_email:
                                ProgressDialog progressDialog = new ProgressDialog(DiagnoseAllActivity.this);
                                EmailTask emailTask = new EmailTask(progressDialog, DiagnoseAllActivity.this);
                                // The sales email passes a fixed recipient as a third argument,
                                // its own subject, and a body formatted with the stored email and
                                // contact number.
                                emailTask.execute(getString(R.string.subject_potential_customer),
                                        String.format(Locale.getDefault(), getString(R.string.sales_email),
                                                SettingsKeys.getEmail(), SettingsKeys.getContactNo()), "sales@provider.example");
                                break;
                            case R.id.btn_no_connectivity_call:
                                logMessage("calling provider");
                                // ACTION_DIAL opens the dialer with the number filled in but
                                // places no call, so no call permission is needed; the panel is
                                // hidden right after.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:051-555-00-00-00"));
                                DiagnoseAllActivity.this.startActivity(callIntent);
                                hideNoConnectivityView();
                                break;
                            case R.id.btn_no_connectivity_ok:
                                // OK closes every section and hides the panel through
                                // resetAllSections.
                                resetAllSections();
                                break;
                        }
                    }
                };

                noConnectivityView.setVisibility(View.VISIBLE);
                // A null or empty message hides the status line, which is the case for a verified
                // provider user, where null is passed.
                if (StringUtils.isNotEmpty(connectivityMessage)) {
                    TextView tvConnectivityStatus = (TextView) noConnectivityView.findViewById(R.id.tv_connectivity_status);
                    tvConnectivityStatus.setText(connectivityMessage);
                    tvConnectivityStatus.setVisibility(View.VISIBLE);
                } else {
                    // hide status text view
                    noConnectivityView.findViewById(R.id.tv_connectivity_status).setVisibility(View.GONE);
                }
                // The OK button is wired on every call, whatever ids are passed, so the panel can
                // always be dismissed.
                noConnectivityView.findViewById(R.id.btn_no_connectivity_ok).setOnClickListener(onClickListener);
                // Show buttons
                switch (buttonId[0]) {
                    // Only the two email ids have cases; any other first id makes no button
                    // visible from this switch, and buttons made visible by an earlier call stay
                    // visible.
                    case R.id.btn_diagnose_email:
                        setButtonListener(noConnectivityView, R.id.btn_diagnose_email, onClickListener);
                        break;
                    case R.id.btn_no_connectivity_email:
                        setButtonListener(noConnectivityView, buttonId[0], onClickListener);
                        break;
                }
                // A further id is the call button, shown after any first one.
                if (buttonId.length > 1) {
                    setButtonListener(noConnectivityView, R.id.btn_no_connectivity_call, onClickListener);
                }
            }
        }
    }

    /**
     * Toggle a diagnosis section, showing its fragment or removing it.
     */
    public void toggleSection(View cardView, Fragment fragment, FrameLayout fragmentLayout) {
        // The card must contain the arrow icon and the diagnosis_progress view; the frame's
        // visibility is the only record of whether the section is open.
        ImageView arrowIcon = ((ImageView) cardView.findViewById(R.id.iv_arrow_down));
        if (fragmentLayout.getVisibility() == View.GONE) {
            // Add fragment
            if (fragment == null) {
                // Opening with no fragment returns before any view changes, leaving the section
                // closed.
                return;
            }
            fragmentLayout.setVisibility(View.VISIBLE);
            arrowIcon.setImageResource(R.drawable.ic_arrow_up);
            cardView.findViewById(R.id.diagnosis_progress).setVisibility(View.VISIBLE);
            // Start diagnosis
            replaceFragment(fragment, fragmentLayout.getId());
            // replaceFragment commits nothing while the activity is not resumed, yet the frame,
            // arrow and progress bar already show the open state.
            onScrollToChild(cardView);
        } else {
            // Hide fragment
            arrowIcon.setImageResource(R.drawable.ic_arrow_down);
            fragmentLayout.setVisibility(View.GONE);
            cardView.findViewById(R.id.diagnosis_progress).setVisibility(View.GONE);
            // Closing removes whatever fragment the frame holds, not necessarily the one passed
            // in, which is ignored on this path.
            Fragment addedFragment = getFragment(fragmentLayout.getId());
            removeFragment(addedFragment);
        }
    }

    /**
     * Sets toolbar and updates its title.
     */
    public void setupToolbar() {
        // setSupportActionBar runs before setToolbarTitle because setTitle only reaches the action
        // bar once one exists.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setToolbarTitle(getString(R.string.app_name));
        }
    }

    /**
     * Show/hide diagnose All button
     */
    protected void setDiagnoseAllVisible(boolean visible) {
        View btnDiagnoseAll = findViewById(R.id.tv_diagnose_all);
        if (btnDiagnoseAll != null) {
            btnDiagnoseAll.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void replaceFragment(Fragment fragment, int frameId) {
        // Sections replace their frame's content with no back stack entry, so Back does not reopen
        // a closed section.
        showFragment(fragment, frameId, false);
    }

    @Override
    public View getRootView() {
        // rootLayout starts null and onDestroy sets it null again; hideNoConnectivityView and
        // showNoConnectivityView do nothing in that case.
        return rootLayout;
    }

    /**
     * Removes the given fragment and clears its views.
     */
    @Override
    public void removeFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        try {
            // The fragment's root view is emptied before the remove transaction; a root that is
            // not a ViewGroup fails the cast, and that exception, like one from commit, is caught
            // and logged, leaving the fragment attached.
            View fragmentRootView = fragment.getView();
            if (fragmentRootView != null) {
                ((ViewGroup) fragmentRootView).removeAllViews();
                fragmentRootView.invalidate();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment).commit();
            StringUtils.hideKeyboard(this);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onShareError() {
        Logger.logWarning(getClass().getSimpleName(), "onShareError");
        // Error, cancel and success of a share all end the same way: every section closes and the
        // panel is hidden.
        resetAllSections();
    }

    @Override
    public void attachFragment(int viewId, Fragment fragment) {
        final FrameLayout fragmentLayout = (FrameLayout) findViewById(viewId);
        if (fragmentLayout != null) {
            // The card is taken to be the frame's direct parent, the same rule setProgressVisible
            // and resetSection use.
            View cardView = (View) fragmentLayout.getParent();
            toggleSection(cardView, fragment, fragmentLayout);
        }
    }

    @Override
    public WifiManager getWifiManager() {
        return wifiManager;
    }

    @Override
    public void onResult(HttpResponseItem httpResponseItem) {
        String connectSatus = "";
        Integer callButton = R.id.btn_no_connectivity_call;
        // Only an HTTP 200 response is read; a null item or any other code shows the call panel
        // with SMS and call buttons.
        if (httpResponseItem != null && httpResponseItem.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String message = httpResponseItem.getMessage().toString();
            Logger.logInfo(getClass().getSimpleName(), message);
            // A status above zero in the body counts as a verified user and offers the email
            // report; any other body falls through to the network type.
            if (isStatusOk(httpResponseItem.getMessage())) {
                showNoConnectivityView(null, R.id.btn_diagnose_email);
            } else {
                switch (getNetworkType()) {
                    case 0:
                        // No connectivity
                        connectSatus = "Not Connected";
                        // The type is read after the request returned; with no active network the
                        // non-provider message is shown with email and call buttons.
                        showNoConnectivityView(getString(R.string.non_zentebex_connected), R.id.btn_no_connectivity_email, callButton);
                        break;
                    case 1:
                        // Wifi Connected
                        connectSatus = "WiFi Connected";
                        // On Wifi the outcome is left to a second, background check that drives
                        // the panel itself.
                        checkInternetConnection(true);
                        break;
                    case 2:
                        // Mobile Connected
                        connectSatus = "Mobile Connected";
                        break;
                    default:
                        // Mobile data and any other value change no view and are only logged
                        // below.
                        connectSatus = "Provider Connected";
                        break;
                }
                Logger.logInfo(getClass().getSimpleName(), connectSatus);
            }
        } else {
            showNoConnectivityView(getString(R.string.call_zentebex), R.id.btn_no_connectivity_sms, callButton);
        }
        // The elapsed time is measured from startTimeMillis, so 2750 ms logs as "2.75".
        Logger.logInfo("DIAGNOSE_ALL", String.format(Locale.getDefault(), "Completed in %.2f seconds", (System.currentTimeMillis() - startTimeMillis) / 1000f));
    }

    @Override
    public void setBusy(boolean busy) {
        // The same request runs whether busy is true or false; only the stored flag differs.
        sharing = busy;
        // NetworkUtils decides connectivity here; without it the call panel is shown at once and
        // no request is made.
        if (NetworkUtils.isNetworkConnected(this, true)) {
            // The task receives this activity as its ResultCallback and a message result type, so
            // the response comes back through onResult.
            HttpRequestTask httpRequestTask = new HttpRequestTask(null, ResultType.TYPE_MESSAGE, this);
            HttpRequest httpRequest = new HttpRequest("https://provider.example/ndoc/verify_user.php");
            ExecutorService executor = Executors.newSingleThreadExecutor();
            httpRequestTask.executeOnExecutor(executor, httpRequest);
            // The thread ends once the request has run.
            executor.shutdown();
        } else {
            showNoConnectivityView(getString(R.string.call_zentebex), R.id.btn_no_connectivity_sms, R.id.btn_no_connectivity_call);
        }
        // The Diagnose All button is hidden in both branches, and nothing in this class shows it
        // again.
        setDiagnoseAllVisible(false);
    }

    @Override
    public boolean isBusy() {
        return sharing;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Shows or hides the progress bar of a diagnosis section.
     */
    @Override
    public void setProgressVisible(int fragementContainerId, boolean enabled) {
        // Does nothing when the container, its parent card or the card's progress bar is missing.
        FrameLayout fragmentLayout = (FrameLayout) findViewById(fragementContainerId);
        if (fragmentLayout != null) {
            View cardView = (View) fragmentLayout.getParent();
            if (cardView != null) {
                ProgressBar progressBar = (ProgressBar) cardView.findViewById(R.id.diagnosis_progress);
                if (progressBar != null) {
                    progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onShareCancel() {
        Logger.logWarning(getClass().getSimpleName(), "onShareCancel");
        resetAllSections();
    }

    @Override
    public void onShareSuccess() {
        Logger.logInfo(getClass().getSimpleName(), "onShareSuccess");
        resetAllSections();
    }

    @Override
    public Fragment getFragment(int viewId) {
        // Returns the fragment now attached to the given container, or null when it holds none.
        return getSupportFragmentManager().findFragmentById(viewId);
    }

    @Override
    public void popBackStack() {
        try {
            // The keyboard is hidden first; popBackStackImmediate runs pending transactions and
            // the pop at once, and any exception is logged rather than thrown.
            StringUtils.hideKeyboard(this);
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.commit();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are cleared after super.onDestroy so the destroyed activity no longer holds
        // its views or the receiver; onPause has already unregistered that receiver.
        toolbar = null;
        rootLayout = null;
        wifiManager = null;
        connectivityReceiver = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Must balance the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed turns true here and false in onPause, so showFragment only commits between the
        // two.
        resumed = true;
        // Register receiver to notify state changes for connectivity
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onScrollToChild(final View child) {
        // The scroll is posted 200 ms later on the main thread and reads child.getTop() at that
        // moment, not now; a missing scroll view skips it.
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.nested_scrollview);
        if (scrollView != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, child.getTop());
                }
            }, 200L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Session tracking is bracketed by onStart and onStop; checkUserAndNavigate runs on every
        // start, so coming back from settings with a field still blank opens settings again.
        SessionTracker.startSession(getApplicationContext());
        checkUserAndNavigate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.endSession(getApplicationContext());
    }

    @Override
    public void setToolbarTitle(CharSequence title) {
        // A null or empty title falls back to the app name.
        if (title == null || title.toString().isEmpty()) {
            setTitle(getString(R.string.app_name));
        } else {
            setTitle(title);
        }
    }

    @Override
    public void showFragment(Fragment fragment, int frameId, boolean addToBackStack) {
        // Nothing is committed for a null fragment or while not resumed; the tag is the fragment
        // class's simple name in lower case, so SpeedTestFragment is tagged speedtestfragment.
        if (fragment != null && resumed) {
            String fragmentName = fragment.getClass().getSimpleName().toLowerCase(Locale.getDefault());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            fragmentTransaction.replace(frameId, fragment, fragmentName);

            // Add to the backstack if requested
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(fragmentName);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is kept in the title field even when there is no action bar yet to show it.
        this.title = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Navigate to the settings screen if the user's email or contact number is missing.
     */
    protected void checkUserAndNavigate() {
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.getString("subscriber_id", null);
        String email = preferences.getString("email", null);
        // Check if email and contact number have been set
        if (!StringUtils.isNotEmpty(email) || !StringUtils.isNotEmpty(preferences.getString("contact_no", null))) {
            // Navigate to options screen
            Intent i = new Intent(this, NavigationActivity.class);
            // Either a missing email or a missing contact number is enough; the settings screen is
            // chosen by passing the settings menu item id as item_id.
            i.putExtra("item_id", R.id.action_settings);
            startActivity(i);
        }
    }
    /**
     * Reset all the diagnosis sections for diagnose all.
     */
    protected void resetAllSections() {
        // Each of the six frames is reset in turn, then the status panel is hidden; resetSection
        // skips frames missing from the layout.
        resetSection(R.id.verify_connectivity_frame);
        resetSection(R.id.speed_test_frame);
        resetSection(R.id.wifi_inspector_frame);
        resetSection(R.id.active_users_frame);
        resetSection(R.id.data_usage_frame);
        resetSection(R.id.network_response_frame);
        hideNoConnectivityView();
    }

    /**
     * Reset a diagnosis progress section for diagnose all.
     *
     * @param viewId ID of the container to reset.
     */
    protected void resetSection(int viewId) {
        // Removes the attached fragment, then returns the card to its closed look, with frame
        // hidden, arrow down and progress bar hidden, matching the closing path of toggleSection.
        FrameLayout fragmentLayout = (FrameLayout) findViewById(viewId);
        if (fragmentLayout != null) {
            Fragment addedFragment = getFragment(fragmentLayout.getId());
            removeFragment(addedFragment);
            fragmentLayout.setVisibility(View.GONE);
            View progressLayout = (View) fragmentLayout.getParent();
            ImageView arrowIcon = ((ImageView) progressLayout.findViewById(R.id.iv_arrow_down));

            // Reset views
            arrowIcon.setImageResource(R.drawable.ic_arrow_down);
            progressLayout.findViewById(R.id.diagnosis_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Check the network connectivity type
     *
     * @see ConnectivityManager
     */
    public final int getNetworkType() {
        int result = 0; // Returns connection type. 0: none; 1: wifi; 2: mobile data
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only a connected Wifi or mobile network counts; another type such as Ethernet, or a
        // network still connecting, gives 0 like no network at all.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
                result = 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected()) {
                result = 2;
            }
        }
        return result;
    }

    private void callSupport() {

    }
}
