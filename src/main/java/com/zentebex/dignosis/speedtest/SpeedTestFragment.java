/*
 * Runs the speed test section: once the connectivity checks inherited from ConnectivityFragment
 * report a Wi-Fi connection with working internet, it fills a SpeedTestReport with the device's
 * addresses, builds two result rows and starts SpeedTestTask for the download. The task calls back
 * here: onProgress adds each per-second byte count and shows it, and onSuccess stores the
 * direction's average in the report. onSuccess then starts the upload or, after the upload, closes
 * the section and hands on to WifiInspectorFragment. The report is shared by the screen,
 * getDescription and the e-mail that buildMessage builds, and it keeps NOT_AVAILABLE for a
 * direction until that direction finishes.
 */
package com.zentebex.dignosis.speedtest;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.config.AppConstants;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.fragment.connectivity.ConnectivityFragment;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.ViewUtils;
import com.zentebex.dignosis.wifi.WifiInspectorFragment;

import java.util.Locale;

/**
 * Measures the download and then the upload speed against the provider's FTP server with
 * SpeedTestTask. Shows each reported speed while a direction runs and its average when it ends,
 * then hands on to WifiInspectorFragment.
 */
public class SpeedTestFragment extends ConnectivityFragment implements SpeedTestTask.SpeedTestCallback {

    /**
     * Filled by resetDiagnose and onSuccess, and read by getDescription, getDiagnoseItem and
     * buildMessage. It outlives the view, so a result stored after the view is gone is still
     * reported.
     */
    private SpeedTestReport report = new SpeedTestReport();
    /**
     * The running task, replaced on each startTest and kept so onDestroy can cancel it.
     */
    private SpeedTestTask speedTestTask;
    /**
     * Seconds each direction runs, passed to the task as text; set once in onCreate.
     */
    private long timeoutSeconds;
    /**
     * Sum of the bytes SpeedTestTask reported for the running direction, one report per second,
     * and the number of reports; their quotient is the direction's average per second.
     */
    private float totalBytes;
    private int sampleCount;

    /**
     * Inflates one row without attaching it, sets its header and appends it to parent, so the rows
     * keep the order of the calls. A null inflation adds nothing.
     */
    private void addRow(String header, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.view_diagnosis_row, parent, false);

        if (v == null) {
            return;
        }

        TextView tvHeader = (TextView) v.findViewById(R.id.tv_diagnose_header);
        tvHeader.setText(header);

        parent.addView(v);
    }

    /**
     * Row 0 shows the download, row 1 the upload. Ignored once the view is gone.
     */
    private void setSpeedText(boolean isDownload, String text) {
        // Both checks come from ConnectivityFragment; if either fails, the text is dropped, so
        // late task callbacks do no harm.
        if (!isReady() || isViewMissing()) {
            return;
        }

        LinearLayout root = findLinearLayout(R.id.speed_test_container);
        // Closing the section empties the fragment's view before the fragment is removed.
        View row = root != null ? root.getChildAt(isDownload ? 0 : 1) : null;
        // A missing row, when the table was never built or was emptied on close, leaves the text
        // unshown without failing.
        if (row != null) {
            ((TextView) row.findViewById(R.id.tv_diagnose_description)).setText(text);
        }
    }

    /**
     * Puts the Download row at index 0 and the Upload row at index 1, the indexes setSpeedText
     * relies on. Without the container it logs and leaves nothing to update.
     */
    private void buildTable() {
        LinearLayout root = findLinearLayout(R.id.speed_test_container);
        if (root == null) {
            Logger.logException(new NullPointerException("LinearLayout.Parent is null, can not initialize speed test view"));
            return;
        }
        // Rows are appended, so old ones go before a new run.
        root.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        addRow("Download", root, inflater);
        addRow("Upload", root, inflater);
    }

    /**
     * The task's threads keep their files in the speed test's cache folder, which FileCleaner
     * empties, and run for timeoutSeconds.
     */
    private void startTest(boolean isDownload) {
        // Both counters restart here so the upload's average is not mixed with the download's
        // reports.
        totalBytes = 0;
        sampleCount = 0;

        // The task reports back to this fragment through SpeedTestCallback and uses
        // THREAD_POOL_SIZE transfer threads.
        speedTestTask = new SpeedTestTask(this, AppConfig.THREAD_POOL_SIZE, isDownload);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial default. The three parameters are the folder, the
        // timeout and the device tag prefix.
        speedTestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                getActivity().getCacheDir() + AppConfig.SPEED_TEST_PATH,
                String.valueOf(timeoutSeconds),
                AppConfig.getDeviceTagPrefix());
    }

    /**
     * Ends the section after the upload: marks this frame as no longer diagnosing, starts
     * WifiInspectorFragment, logs completion and posts a notification.
     */
    private void showResult() {
        // zentebexConnected and isDiagnoseAllRunning are inherited state; showNoConnectivityView
        // is called with the e-mail button's id only when the first holds outside Diagnose All.
        if (zentebexConnected && !isDiagnoseAllRunning()) {
            showNoConnectivityView(null, R.id.btn_diagnose_email);
        }

        setDiagnoseState(getFrameId(), false);
        diagnoseFrom(new WifiInspectorFragment());
        logFlurryEvent(AppConstants.STATUS_COMPLETED);
        notifyById(R.string.speed_test);
    }

    @Override
    public void onProgress(boolean isDownload, Float... bytes) {
        // bytes[0] is one interval's byte count; for example, reports of 1,000,000, 2,000,000 and
        // 3,000,000 make totalBytes 6,000,000 and sampleCount 3.
        totalBytes += bytes[0];
        sampleCount++;
        // The screen shows each interval's speed as it arrives, and onSuccess replaces it with the
        // average.
        setSpeedText(isDownload, NetworkUtils.formatBandwidth(bytes[0], true));
    }

    /**
     * A direction that moved nothing (server unreachable, login refused) gives "N/A" and a
     * message; the test still goes on to the upload and the next section.
     */
    @Override
    public void onSuccess(boolean isDownload) {
        // Continuing the example, 6,000,000 / 3 gives 2,000,000 per second. A positive total means
        // onProgress ran at least once, so sampleCount is not zero when it divides.
        String result = totalBytes > 0
                ? NetworkUtils.formatBandwidth(totalBytes / sampleCount, true) : AppConfig.NOT_AVAILABLE;
        // The report is updated before the isReady check, so the result reaches the description
        // and the e-mail even when the screen is gone.
        if (isDownload) {
            report.setDownloadSpeed(result);
        } else {
            report.setUploadSpeed(result);
        }

        // Without a ready fragment nothing further runs: the upload is not started and the section
        // is not closed.
        if (!isReady()) {
            return;
        }

        setSpeedText(isDownload, result);
        if (totalBytes <= 0) {
            ViewUtils.showSnackbar(getView(), (isDownload ? "Download" : "Upload")
                    + " failed: no data transferred", Snackbar.LENGTH_SHORT);
        }

        // Chains the directions: download, then upload, then showResult. Each startTest resets the
        // counters.
        if (isDownload) {
            startTest(false);
        } else {
            showResult();
        }
    }

    @Override
    public void onAborted(boolean isDownload) {
        // A cancelled run only logs; the report keeps whatever the directions already stored.
        Logger.logInfo(getTagName(), (isDownload ? "Download" : "Upload") + " test cancelled");
    }

    @Override
    public void onFinished(boolean isDownload) {
        // Only logs; moving on to the next step happens in onSuccess.
        Logger.logInfo(getTagName(), (isDownload ? "Download" : "Upload") + " test finished");
    }

    @Override
    public String getScreenName() {
        return getString(R.string.speed_test);
    }

    @Override
    public String getDescription() {
        // Until a direction finishes, its part reads NOT_AVAILABLE, the report's starting value.
        return "Download " + report.downloadSpeed + "\nUpload " + report.uploadSpeed;
    }

    @Override
    public DeviceInfoReport getDiagnoseItem() {
        return report;
    }

    @Override
    public int getFrameId() {
        return R.id.speed_test_frame;
    }

    @Override
    public String buildMessage(boolean applyStyles, boolean html, KeyValue userInfo) {
        // Without html these stay empty and go unused, since plain mode returns before the wrapper
        // is added.
        String htmlStart = "", htmlEnd = "";
        if (html) {
            htmlStart = getString(R.string.email_html_start);
            htmlEnd = getString(R.string.email_html_end);
        }

        // Row order: the optional user rows, a title row spanning both columns, the report's info
        // block when applyStyles is set, and then the two speed rows.
        StringBuilder builder = new StringBuilder(getString(R.string.email_table_start));
        String headerBg = getColorHex(R.color.header_bg), descriptionBg = getColorHex(R.color.description_bg),
                white = getColorHex(R.color.white);

        // Two columns: every row is one key cell and one value cell.
        if (userInfo != null) {
            builder.append(report.formatRow(getString(R.string.email_basic_info), "User ID", userInfo.getName(), 1, headerBg, descriptionBg, 1));
            builder.append(report.formatRow(getString(R.string.email_basic_info), "Message", userInfo.getValue(), 1, headerBg, descriptionBg, 1));
        }

        // The colspan of 2 makes the title cover both the key column and the value column.
        builder.append(formatStringWithInt(R.string.email_diagnosis_name, 2,
                getColorHex(R.color.colorPrimary), white, getScreenName()));

        if (applyStyles) {
            builder.append(report.buildInfoHtml(getActivity(), 1, 1));
        }

        builder.append(report.buildBody(getActivity(), 1, 1));
        builder.append(getString(R.string.email_table_end));

        // Plain mode returns the bare table with no HTML wrapper or format tail.
        if (!html) {
            return builder.toString();
        }

        return htmlStart + builder + getString(R.string.email_format_end) + htmlEnd;
    }

    @Override
    public void onNoConnectivity(boolean status) {
        super.onNoConnectivity(status);
        // A false status restarts the whole test through resetDiagnose; a true status skips to
        // WifiInspectorFragment.
        if (!status) {
            resetDiagnose();
        } else {
            diagnoseFrom(new WifiInspectorFragment());
        }
    }

    @Override
    public void onConnectionType(int connectionType) {
        super.onConnectionType(connectionType);

        if (!isReady()) {
            return;
        }

        // Wi-Fi checks the internet first; any other type moves on without a test.
        if (connectionType == codeWifi) {
            checkInternet(false);
        } else {
            diagnoseFrom(new WifiInspectorFragment());
        }
    }

    @Override
    public void sendShortMessage(int messageTypeId, KeyValue userInfo) {
        // Only message type 1 sends an email; other types do nothing.
        if (messageTypeId == 1) {
            // A new ProgressDialog is made for each send. The body is the styled HTML message
            // including the user rows.
            new EmailTask(new ProgressDialog(getActivity()), this).execute(report.getSubject(), buildMessage(true, true, userInfo));
        }
    }

    @Override
    public void resetDiagnose() {
        // Logged before the guards, so a starting event is recorded even when no test follows.
        logFlurryEvent(AppConstants.STATUS_STARTING);

        MainNavigator navigator = getListener();
        // Without a navigator to supply the WifiManager, or without a ready fragment, nothing is
        // collected or started.
        if (navigator == null || !isReady()) {
            return;
        }
        WifiManager manager = navigator.getWifiManager();

        report.setLocalIp(getWifiIp(manager));
        report.setWanIp(getWanIp());
        report.setMacAddress(getWifiMacAddress(manager));
        // The vendor is looked up by the MAC stored just above, so the MAC must be set first.
        report.setDeviceType(new VendorDatabase(getActivity()).getVendorName(report.getMacAddress()));
        report.setSubject(String.format(Locale.getDefault(), getString(R.string.subject), getString(R.string.speed_test_report), SettingsKeys.getContactNo()));

        // The table must exist before startTest, because the task's first reports write into its
        // rows.
        buildTable();
        startTest(true);
    }

    @Override
    public void onResult(HttpResponseItem item) {
        // Only an OK reply whose WAN status parses as true starts the test. Any other reply goes
        // back through onConnectionType with the current connection type.
        if (isResponseOk(item)) {
            if (parseWanStatus(item.getMessage())) {
                resetDiagnose();
            } else {
                onConnectionType(getConnectionType());
            }
        } else {
            onConnectionType(getConnectionType());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation: the auto time during Diagnose All, the individual time otherwise.
        if (isDiagnoseAllRunning()) {
            // Both settings fall back to SPEED_TEST_TIMEOUT_SEC when they are not set.
            timeoutSeconds = AppConfig.getLongPref(SettingsKeys.SPEED_TEST_TIMEOUT_AUTO, AppConfig.SPEED_TEST_TIMEOUT_SEC);
        } else {
            timeoutSeconds = AppConfig.getLongPref(SettingsKeys.SPEED_TEST_TIMEOUT_INDIVIDUAL, AppConfig.SPEED_TEST_TIMEOUT_SEC);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speed_test_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the connectivity checks whose callbacks above lead to the test.
        checkConnectivity();
    }

    /**
     * Leaving the section mid-run cancels the task: it stops its transfer threads and reports
     * onAborted instead of a result.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speedTestTask != null) {
            // cancel(true) allows the running work to be interrupted; the field is cleared either
            // way.
            speedTestTask.cancel(true);
        }
        speedTestTask = null;
    }

    /**
     * The speed test's report: the device info of DeviceInfoReport and, as its body, one row per
     * direction.
     */
    static class SpeedTestReport extends DeviceInfoReport {

        /**
         * Both speeds start as NOT_AVAILABLE, which is what the e-mail shows for a direction that
         * never finished.
         */
        private String downloadSpeed = AppConfig.NOT_AVAILABLE;
        private String uploadSpeed = AppConfig.NOT_AVAILABLE;

        @Override
        public String buildBody(Context context, int titleColspan, int valueColspan) {
            // Both rows share one row template and the same header and value colors.
            final String template = context.getString(R.string.email_basic_info);
            String hexHeader = ViewUtils.getHexColor(context, R.color.header_bg);
            String hexDescription = ViewUtils.getHexColor(context, R.color.description_bg);

            return formatRow(template, "Download Speed", downloadSpeed, titleColspan, hexHeader, hexDescription, valueColspan)
                    + formatRow(template, "Upload Speed", uploadSpeed, titleColspan, hexHeader, hexDescription, valueColspan);
        }

        void setDownloadSpeed(String downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
        }

        void setUploadSpeed(String uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
        }
    }
}
