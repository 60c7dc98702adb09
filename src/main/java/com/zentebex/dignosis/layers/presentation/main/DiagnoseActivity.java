/*
 * Runs the main diagnosis screen: each section row built by setupItem is its own click target, and
 * onClick toggles a new fragment for that section into the row's frame through the inherited
 * toggleSection. The diagnose-all button resets every section, raises the inherited sharing flag,
 * starts only the connectivity section and records startTimeMillis; while sharing is set, further
 * clicks are ignored, and onPause clears it. On creation the views are wired and the remote
 * configuration is fetched at most once per seven days. On each resume the user is asked to turn
 * Wi-Fi on when it is off, and FileCleaner runs.
 */
package com.zentebex.dignosis.layers.presentation.main;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.network.HttpRequest;
import com.zentebex.dignosis.network.HttpRequestTask;
import com.zentebex.dignosis.network.ResultType;
import com.zentebex.dignosis.activeusers.ActiveUsersFragment;
import com.zentebex.dignosis.connectivity.ConnectivityFragment;
import com.zentebex.dignosis.datausage.DataUsageFragment;
import com.zentebex.dignosis.speedtest.SpeedTestFragment;
import com.zentebex.dignosis.wifi.WifiInspectorFragment;
import com.zentebex.dignosis.fragment.DiagnoseAllActivity;
import com.zentebex.dignosis.util.FileCleaner;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.StringUtils;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.NetworkResponseFragment;

import java.util.concurrent.TimeUnit;

/**
 * Activity class for Diagnose all features
 */
public class DiagnoseActivity extends DiagnoseAllActivity implements View.OnClickListener {

    private static final String TAG = DiagnoseActivity.class.getSimpleName();

    /**
     * Set by checkServiceRunning in onCreate; false unless a match is found.
     */
    private boolean serviceRunning = false;

    private BroadcastReceiver receiver;

    /**
     * The Wi-Fi prompt on screen, dismissed on pause; onResume shows it again while Wi-Fi is off.
     */
    private AlertDialog wifiDialog;

    /**
     * Scans every running service (Integer.MAX_VALUE lifts the count limit) for one whose class
     * name equals this activity's class name; any exception leaves the flag false.
     */
    private void checkServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DiagnoseActivity.class.getName().equals(service.service.getClassName())) {
                    serviceRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceRunning = false;
        }
    }

    /**
     * Reads the stored registration id from the private "ah_firebase" preferences; a missing key
     * yields null, and TextUtils.isEmpty treats null and empty alike.
     */
    private void readFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        String message = "Firebase reg id: " + regId;

        if (!TextUtils.isEmpty(regId)) {
            String registeredMessage = "Firebase reg id: " + regId;
        }
    }

    private void showWifiDialog() {
        AlertDialog.Builder alertDialog_builder;
        // Lollipop and later get the platform Material light alert theme; older versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog_builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialog_builder = new AlertDialog.Builder(this);
        }
        alertDialog_builder.setTitle("Attention");
        alertDialog_builder.setMessage(getString(R.string.ask_wifi));
        alertDialog_builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Relies on wifiManager having been set by initViews or onResume before
                        // the dialog can be shown.
                        wifiManager.setWifiEnabled(true);
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        wifiDialog = alertDialog_builder.create();
        wifiDialog.show();
    }

    private boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Above Android Q the unsafeCheckOpNoThrow variant is used, on Q and below the older
        // checkOpNoThrow; both return a mode instead of throwing.
        int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? appOps.unsafeCheckOpNoThrow("android:get_usage_stats",
                Process.myUid(), context.getPackageName())
                : appOps.checkOpNoThrow("android:get_usage_stats",
                Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // give false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Fills the header title, description and icon of the row with the given id and makes the
     * whole row a click target, so onClick receives the row itself and can switch on its id; a
     * layout without that row is skipped silently.
     */
    private void setupItem(int id, int iconId, String itemTitle, String itemDesc) {
        View view = findViewById(id);

        if (view != null) {
            ((TextView) view.findViewById(R.id.tv_header_name)).setText(itemTitle);
            ((TextView) view.findViewById(R.id.tv_short_description)).setText(itemDesc);
            ((ImageView) view.findViewById(R.id.iv_header)).setImageResource(iconId);
            view.setOnClickListener(this);
        }

    }

    private void updateConfigurationIfNeeded() {
        // -1 marks a configuration that was never updated and forces a fetch.
        long selectedDate = AppPreferences.getInstance().getLong("configuration_updated_at", -1L);
        long diff = System.currentTimeMillis() - selectedDate;
        // toDays truncates: a timestamp 6 days 23 hours old gives 6 and is skipped, while one 7
        // days old gives 7 and triggers the fetch.
        long daySpan = TimeUnit.MILLISECONDS.toDays(diff);
        boolean shouldUpdateConfiguration = selectedDate == -1 || daySpan >= 7;
        if (!shouldUpdateConfiguration) {
            Logger.logInfo(getLocalClassName(), daySpan + " day(s) is/are remaining to update configuration");
            return;
        }

        Logger.logInfo(getLocalClassName(), daySpan + " day(s) updating configuration");

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        final HttpRequest httpRequest = new HttpRequest("https://diagnostics.example/conf/editor/confs.json");
        // Runs on THREAD_POOL_EXECUTOR so the request proceeds in parallel instead of queuing
        // behind other AsyncTasks on the default serial executor; the progress dialog and the
        // config result type are handed to the task.
        new HttpRequestTask(progressDialog, ResultType.TYPE_CONFIG, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }

    private void initViews() {

        // wifiManager and rootLayout are base-class fields; they are set here, after
        // setContentView, so findViewById can find the container and the Wi-Fi dialog has a
        // manager.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        rootLayout = (LinearLayout) findViewById(R.id.diagnosis_container);

        setupToolbar();

        setupItem(R.id.verify_connectivity, R.drawable.ic_verify_connectivity, getString(R.string.verify_connectivity),
                getString(R.string.verify_connectivity_desc));

        setupItem(R.id.speed_test, R.drawable.ic_speed_test, getString(R.string.speed_test),
                getString(R.string.speed_test_desc));

        setupItem(R.id.wifi_inspector, R.drawable.ic_wifi_inspector, getString(R.string.wifi_inspector),
                getString(R.string.wifi_inspector_desc));

        setupItem(R.id.active_users, R.drawable.ic_ative_user, getString(R.string.active_users),
                getString(R.string.active_users_desc));

        setupItem(R.id.data_usage, R.drawable.ic_data_usage, getString(R.string.data_usage),
                getString(R.string.data_usage_desc));


        setupItem(R.id.network_response, R.drawable.ic_network_response, getString(R.string.network_response),
                getString(R.string.network_response_desc));

        // The diagnose-all button shares this activity as its listener, so onClick handles it in
        // the same switch as the rows.
        View diagnoseAllView = findViewById(R.id.btn_diagnose_all);

        if (diagnoseAllView != null) {
            diagnoseAllView.setOnClickListener(this);
        }

        initExtras();
        // Checks the configuration age each time the activity is created.
        updateConfigurationIfNeeded();
    }


    private void initExtras() {

    }

    @Override
    public void onClick(View view) {

        // The no-connectivity notice inside the shared result is hidden on every click, even when
        // the click is then ignored below.
        View shareDiagnoseAll = findViewById(R.id.share_diagnose_all_result);

        if (shareDiagnoseAll != null) {
            View noConnectivityView = shareDiagnoseAll.findViewById(R.id.no_connectivity_view);
            noConnectivityView.setVisibility(View.GONE);
        }

        // With no network the click does nothing further.
        boolean hasNetwork = NetworkUtils.isNetworkConnected(this, true);

        if (!hasNetwork) {
            return;
        }

        // While a diagnose-all run is in progress every click, a second diagnose-all included, is
        // ignored; onPause clears the flag.
        if (sharing) {
            return;
        }

        // Stays false for single-section clicks, so setDiagnoseAllVisible receives true only after
        // the diagnose-all button.
        boolean allSectionClicked = false;
        switch (view.getId()) {
            case R.id.verify_connectivity:
                FrameLayout verifyConnectivityFrame = (FrameLayout) view.findViewById(R.id.verify_connectivity_frame);
                // toggleSection is given a new fragment instance on every click, together with the
                // clicked row and its frame.
                toggleSection(view, new ConnectivityFragment(), verifyConnectivityFrame);
                break;
            case R.id.speed_test:
                FrameLayout speedTestFrame = (FrameLayout) view.findViewById(R.id.speed_test_frame);
                toggleSection(view, new SpeedTestFragment(), speedTestFrame);
                break;
            case R.id.wifi_inspector:
                FrameLayout wifiInspectorFrame = (FrameLayout) view.findViewById(R.id.wifi_inspector_frame);
                toggleSection(view, new WifiInspectorFragment(), wifiInspectorFrame);
                break;

            case R.id.active_users:
                FrameLayout activeUsersFrame = (FrameLayout) view.findViewById(R.id.active_users_frame);
                toggleSection(view, new ActiveUsersFragment(), activeUsersFrame);
                break;

            case R.id.data_usage:
                FrameLayout dataUsageFrame = (FrameLayout) view.findViewById(R.id.data_usage_frame);
                toggleSection(view, new DataUsageFragment(), dataUsageFrame);
                break;

            case R.id.network_response:
                FrameLayout networkResponseFrame = (FrameLayout) view.findViewById(R.id.network_response_frame);
                toggleSection(view, new NetworkResponseFragment(), networkResponseFrame);

                break;

            case R.id.btn_diagnose_all:
                allSectionClicked = true;
                // Sections are reset before sharing is raised and before the first section starts.
                resetAllSections();
                sharing = true;
                // Looked up from the root view because the clicked view here is the button, not
                // the connectivity row.
                final View verifyConnectivitySection = getRootView().findViewById(R.id.verify_connectivity);

                FrameLayout verifyConnectivityFrameLayout = (FrameLayout) verifyConnectivitySection.findViewById(R.id.verify_connectivity_frame);
                toggleSection(verifyConnectivitySection, new ConnectivityFragment(), verifyConnectivityFrameLayout);

                // Recorded after the first section is toggled, as the start time of the run.
                startTimeMillis = System.currentTimeMillis();
                break;
        }

        setDiagnoseAllVisible(allSectionClicked);

        StringUtils.refresh(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up its views.
        setContentView(R.layout.activity_diagnose);

        checkServiceRunning();

        getWindow().setBackgroundDrawable(null);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens NavigationActivity and passes its id as "item_id";
        // NavigationActivity chooses the screen from that id.
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra("item_id", item.getItemId());
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears an in-progress diagnose-all flag so clicks work again after returning.
        sharing = false;
        if (wifiDialog != null) {
            wifiDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched again if null, since the Wi-Fi check below dereferences it.
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if (!wifiManager.isWifiEnabled()) {
            showWifiDialog();
        }

        // attach receives this activity before clean runs, on every resume.
        FileCleaner.attach(this);
        FileCleaner.clean(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
