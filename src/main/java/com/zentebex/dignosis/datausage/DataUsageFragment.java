/*
 * Measures device-wide network traffic over a short window, shows it in a table and can e-mail it.
 * After a connection check, resetDiagnose fills a report with addresses and vendor, and loadUsage
 * baselines the TrafficStats totals and builds the table. A Handler runnable then samples the byte
 * deltas at a fixed interval until sampleCount samples exist, and finally hands off to the
 * network-response step. The layout depends on isDiagnoseAllRunning: a two-row view updated every
 * second, or a table of 5-second rows. The samples list feeds the on-screen rows, getDescription
 * and buildMessage, always newest first.
 */
package com.zentebex.dignosis.datausage;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.NetworkResponseFragment;
import com.zentebex.dignosis.config.AppConstants;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.StringUtils;
import com.zentebex.dignosis.util.ViewUtils;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Locale;

public class DataUsageFragment extends com.zentebex.dignosis.fragment.connectivity.ConnectivityFragment {

    /**
     * Header data for the e-mail and the diagnose item. It is null until resetDiagnose runs and
     * null again after onDestroy.
     */
    private DataUsageSample report;
    /**
     * Both are set in buildTable for the current mode: how many samples to take and the delay in
     * milliseconds between them.
     */
    private int sampleCount, intervalMillis;
    /**
     * Window length read in onCreate. In the manual table it also decides how many time rows are
     * drawn.
     */
    private long timeoutSeconds;
    /**
     * Device-wide totals as of the previous sample, so each sample holds only the bytes moved
     * since then.
     */
    private long lastTxBytes, lastRxBytes;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * -1 means no run is active. buildTable raises it to 0, and each run of the runnable raises it
     * again, so runs 1 to sampleCount take a sample and any later run does nothing.
     */
    private int tickCount;
    /**
     * One entry per tick in the order taken, cleared on each reload.
     */
    private ArrayList<DataUsageSample> samples;
    /**
     * Set when a connection type arrives before the fragment is ready, so that onViewCreated can
     * replay it.
     */
    private boolean reloadFlag;

    public DataUsageFragment() {
        report = null;
        lastTxBytes = lastRxBytes = 0;
        reloadFlag = false;
        tickCount = -1;
        samples = new ArrayList<>();
        mHandler = new Handler();
        // Each run takes one sample. The final run ends the step, and every other run reposts
        // itself. A run made while the fragment is not ready returns without reposting, which ends
        // the chain.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isReady()) {
                    return;
                }

                LinearLayout root = findLinearLayout(R.id.data_usage_container);

                tickCount++;
                if (tickCount > sampleCount) {
                    return;
                }

                updateRows(root);

                // With sampleCount 5 this branch runs on the fifth sample. It closes the frame,
                // starts the network-response step, logs completion and posts the data-usage
                // notification.
                if (tickCount == sampleCount) {
                    if (zentebexConnected && !isDiagnoseAllRunning()) {
                        showNoConnectivityView(null, R.id.btn_diagnose_email);
                    }

                    setDiagnoseState(getFrameId(), false);
                    diagnoseFrom(new NetworkResponseFragment());
                    logFlurryEvent(AppConstants.STATUS_COMPLETED);
                    notifyById(R.string.data_usage);
                } else if (mHandler != null && mRunnable != null) {
                    mHandler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Adds a header and value row, as used by the two-row view. It returns without adding anything
     * if inflation gives null.
     */
    private void addRow(String header, String value, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.view_diagnosis_row, parent, false);

        if (v == null) {
            return;
        }

        TextView tvHeader = (TextView) v.findViewById(R.id.tv_diagnose_header);
        TextView tvValue = (TextView) v.findViewById(R.id.tv_diagnose_description);

        tvHeader.setText(header);
        tvValue.setText(value);

        parent.addView(v);
    }

    /**
     * Takes the change in total received and sent bytes since the previous call and advances the
     * baselines by that change. Example: a last received total of 1000 and a current total of 1500
     * give a sample of 500, and the baseline becomes 1500.
     */
    private DataUsageSample sampleTraffic() {
        long rx = TrafficStats.getTotalRxBytes() - lastRxBytes;
        lastRxBytes += rx;

        long tx = TrafficStats.getTotalTxBytes() - lastTxBytes;
        lastTxBytes += tx;

        DataUsageSample sample = new DataUsageSample();
        sample.setDownloadBytes(rx);
        sample.setUploadBytes(tx);
        samples.add(sample);

        return sample;
    }

    /**
     * TrafficStats reports UNSUPPORTED when a counter is unavailable, so both directions must
     * report real values.
     */
    private boolean hasTrafficStats() {
        return TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED
                && TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED;
    }

    /**
     * Runs at the end of resetDiagnose. Without traffic counters no sampling happens, the frame is
     * closed and the next diagnosis starts straight away.
     */
    private void loadUsage() {
        if (!isReady()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // empty previous stats, before reload
        LinearLayout root = findLinearLayout(R.id.data_usage_container);
        if (root == null) {
            return;
        }
        root.removeAllViews();

        if (hasTrafficStats()) {
            resetCounters();
            buildTable(root, inflater);
        } else {
            ViewUtils.showSnackbar(getView(), "Device stats are not available", Snackbar.LENGTH_LONG);
            if (!isDiagnoseAllRunning()) {
                showNoConnectivityView(null, R.id.btn_diagnose_email);
            }
            setDiagnoseState(getFrameId(), false);
            diagnoseFrom(new NetworkResponseFragment());
        }
    }

    /**
     * The baselines are taken here, before the first tick, so the first sample does not hold all
     * traffic counted since boot.
     */
    private void resetCounters() {
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTxBytes = TrafficStats.getTotalTxBytes();
        // A reload starts the ticks and samples afresh, with no tick of the previous run pending.
        mHandler.removeCallbacks(mRunnable);
        tickCount = -1;
        samples.clear();
    }

    /**
     * Two-row mode uses a Download row and an Upload row, a 1000 ms interval, and 2 samples when
     * the window is under 5 seconds, else 5. The table mode takes 5 samples at 5000 ms and draws a
     * title row plus one time row per 5 seconds from 0 to timeoutSeconds. With the default 20 that
     * gives rows for 0, 5, 10, 15 and 20, one for each sample.
     */
    private void buildTable(ViewGroup root, LayoutInflater inflater) {

        if (isDiagnoseAllRunning()) {
            addRow("Download", "", root, inflater);
            addRow("Upload", "", root, inflater);
            intervalMillis = 1000;
            sampleCount = timeoutSeconds < 5 ? 2 : 5;
        } else {
            sampleCount = 5;
            loadTitles(root, inflater);
            for (int i = 0; i <= timeoutSeconds; i += sampleCount) {
                loadSeconds(i, root, inflater);
            }
            intervalMillis = 5000;
        }

        Logger.logDebug(getTagName(), "starting stats " + timeoutSeconds);
        mHandler.postDelayed(mRunnable, intervalMillis);

        // Moves tickCount from -1 to 0, so the first run of the runnable counts as tick 1.
        tickCount++;
    }

    // update rows' values
    private void updateRows(LinearLayout root) {

        if (root == null) {
            Logger.logException(new NullPointerException("LinearLayout.Parent is null, can not initialize data usage view"));
            return;
        }

        // update the rows
        DataUsageSample sample = sampleTraffic();
        // This view shows only the newest sample, in the Download and Upload rows at children 0
        // and 1.
        if (isDiagnoseAllRunning()) { // auto
            View downloadRow = root.getChildAt(0);
            View uploadRow = root.getChildAt(1);

            if (downloadRow != null) {
                ((TextView) downloadRow.findViewById(R.id.tv_diagnose_description)).
                        setText(NetworkUtils.formatBandwidth(sample.getDownloadBytes(), true));
            }
            if (downloadRow != null) {
                ((TextView) uploadRow.findViewById(R.id.tv_diagnose_description)).
                        setText(NetworkUtils.formatBandwidth(sample.getUploadBytes(), true));
            }
        } else { // manual
            // Walks the samples newest first, so the newest lands in row 1, labelled Current, and
            // older ones fill the rows below. Rows without a sample yet keep their empty text.
            int max = samples.size() - 1;
            for (int i = 0; i <= max; i++) {
                View row = root.getChildAt(i + 1);
                sample = samples.get(max - i);

                // ignore first row, its the titles' row
                if (row != null) {
                    // Each value is divided by 5, the 5-second interval of this mode, giving bytes
                    // per second.
                    TextView shortDown = ((TextView) row.findViewById(R.id.tv_download_stats));
                    if (shortDown != null)
                        shortDown.setText(NetworkUtils.formatBandwidth(sample.getDownloadBytes() / 5, true));

                    TextView shortUp = ((TextView) row.findViewById(R.id.tv_upload_stats));
                    if (shortUp != null)
                        shortUp.setText(NetworkUtils.formatBandwidth(sample.getUploadBytes() / 5, true));
                }
            }
        }
    }

    // loads other rows
    private void loadSeconds(int seconds, ViewGroup root, LayoutInflater inflater) {
        String sec;
        // The first time row is labelled Current, and the rest are labelled by their age, e.g. 10
        // sec ago.
        if (seconds == 0) {
            sec = "Current";
        } else {
            sec = seconds + " sec ago";
        }

        addStatsRow(sec, "", "", false, root, inflater);
    }

    // loads title row
    private void loadTitles(ViewGroup root, LayoutInflater inflater) {
        addStatsRow("Time", "Download", "Upload", true, root, inflater);
    }

    /**
     * Header cells get white text, with the first cell on the light primary colour and the rest on
     * the primary colour. Data cells alternate between the even-row colour and white by column
     * index. Every child of the inflated row is cast to TextView.
     */
    private void addStatsRow(String time, String down, String up, boolean header, ViewGroup parent, LayoutInflater inflater) {
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.data_usage_stats_row, parent, false);
        if (row != null) {
            TextView timeTv = (TextView) row.findViewById(R.id.tv_stats_at_time);
            TextView downloadTv = (TextView) row.findViewById(R.id.tv_download_stats);
            TextView uploadTv = (TextView) row.findViewById(R.id.tv_upload_stats);
            timeTv.setText(time);
            downloadTv.setText(down);
            uploadTv.setText(up);
            TextView childView;
            for (int i = 0; i < row.getChildCount(); i++) {
                childView = (TextView) row.getChildAt(i);

                if (header) {
                    childView.setTextColor(Color.WHITE);
                    if (i == 0) {
                        childView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_primary_light));
                    } else {
                        childView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    }
                } else {
                    if (i % 2 == 0) {
                        childView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.even_row_bg));
                    } else {
                        childView.setBackgroundColor(Color.WHITE);
                    }
                }
            }
            parent.addView(row);
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.data_usage);
    }

    @Override
    public String getDescription() {
        // For a DataUsageSample report, buildBody returns an empty string, so the text consists
        // only of sample lines. Each line gives the age followed by download and upload, newest
        // first. With a 5000 ms interval the ages run 0s, 5s, 10s, and so on.
        StringBuilder stringBuilder = new StringBuilder(report.buildBody(null, 1, 1));
        int max = samples.size() - 1;
        for (int i = 0; i <= max; i++) {
            DataUsageSample sample = samples.get(max - i);

            stringBuilder.append(intervalMillis / 1000 * i);
            stringBuilder.append("s");
            stringBuilder.append(NetworkUtils.formatBandwidth(sample.getDownloadBytes(), false));
            stringBuilder.append(" ");
            stringBuilder.append(NetworkUtils.formatBandwidth(sample.getUploadBytes(), false));
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    @Override
    public DeviceInfoReport getDiagnoseItem() {
        return report;
    }

    @Override
    public String buildMessage(boolean applyStyles, boolean html, KeyValue userInfo) {
        // samples is null once onDestroy has run.
        if (samples == null) {
            return "";
        }

        // lastIndex is only used to test for an empty list.
        int lastIndex = samples.size() - 1;
        if (lastIndex < 0) {
            return "";
        }

        String htmlStart = "", htmlEnd = "";
        // Only the HTML form wraps the table in the page start and end strings.
        if (html) {
            htmlStart = getString(R.string.email_html_start);
            htmlEnd = getString(R.string.email_html_end);
        }

        String tableStart = getString(R.string.email_table_start);
        String formatEnd = getString(R.string.email_format_end);
        StringBuilder builder = new StringBuilder(tableStart);
        String headerBg = getColorHex(R.color.header_bg), descriptionBg = getColorHex(R.color.description_bg),
                black = getColorHex(R.color.black), white = getColorHex(R.color.white),
                primaryColor = getColorHex(R.color.color_primary_light);

        int columnCount;

        // When a user name and message are given, they head the table as two info rows.
        if (userInfo != null) {
            builder.append(report.formatRow(getString(R.string.email_basic_info), "User ID", userInfo.getName(), 1, headerBg, descriptionBg, 2));
            builder.append(report.formatRow(getString(R.string.email_basic_info), "Message", userInfo.getValue(), 1, headerBg, descriptionBg, 2));
        }

        builder.append(formatStringWithInt(R.string.email_diagnosis_name, 3,
                getColorHex(R.color.colorPrimary), white, getScreenName()));

        // applyStyles adds the report's info block. The buildBody call after it adds nothing for
        // this report type.
        if (applyStyles) {
            builder.append(report.buildInfoHtml(getActivity(), 1, 2));
        }

        builder.append(report.buildBody(getActivity(), 1, 2));

        // Three columns: 100 / 3 gives each cell a width of 33%.
        columnCount = 3;

        builder.append(formatString(R.string.email_diagnosis_row,
                primaryColor, white, "Time", (100 / columnCount) + "%"));
        builder.append(formatString(R.string.email_diagnosis_row, primaryColor, white, "Download",
                (100 / columnCount) + "%"));
        builder.append(formatString(R.string.email_diagnosis_row, primaryColor, white, "Upload",
                (100 / columnCount) + "%"));

        int max = samples.size() - 1;
        // Rows run newest first, in the same order as the on-screen table.
        for (int i = 0; i <= max; i++) {
            DataUsageSample sample = samples.get(max - i);

            builder.append("<tr>");

            // "Current", then multiples of the sampling interval, as on the manual on-screen table.
            String time = i == 0 ? "Current" : intervalMillis / 1000 * i + " sec ago";

            builder.append(formatString(R.string.email_diagnosis_row, headerBg, black, time, (100 / columnCount) + "%"));

            // Unlike the screen, the e-mail passes each interval's byte count without dividing it
            // by 5.
            String shortDown = NetworkUtils.formatBandwidth(sample.getDownloadBytes(), false);
            builder.append(formatString(
                    R.string.email_diagnosis_row, descriptionBg, black, shortDown, (100 / columnCount) + "%"));

            String shortUp = NetworkUtils.formatBandwidth(sample.getUploadBytes(), false);
            builder.append(formatString(R.string.email_diagnosis_row, headerBg, black,
                    shortUp, (100 / columnCount) + "%"));

            builder.append("</tr>");
        }

        builder.append(getString(R.string.email_table_end));

        // The plain form leaves out the page wrappers and the closing format string.
        if (!html) {
            return builder.toString();
        }

        return htmlStart + builder + formatEnd + htmlEnd;
    }

    @Override
    public void onNoConnectivity(boolean onCellular) {
        super.onNoConnectivity(onCellular);
        if (!onCellular) {
            resetDiagnose();
        } else {
            diagnoseFrom(new NetworkResponseFragment());
        }
    }

    @Override
    public void onConnectionType(int connectionType) {
        super.onConnectionType(connectionType);
        // Stays true only when the fragment is not ready yet, so onViewCreated repeats this call
        // later.
        reloadFlag = true;
        if (isReady()) {
            reloadFlag = false;

            // Wi-Fi checks the internet first; any other type moves on without sampling.
            if (connectionType == codeWifi) {
                checkInternet(false);
            } else {
                diagnoseFrom(new NetworkResponseFragment());
            }
        }
    }

    @Override
    public void sendShortMessage(int messageTypeId, KeyValue userInfo) {
        if (report == null) {
            return;
        }

        // Only message type 1 sends anything: an e-mail with the report subject and the styled
        // HTML message.
        if (messageTypeId == 1) {
            new EmailTask(new ProgressDialog(getActivity()), this).execute(report.getSubject(), buildMessage(true, true, userInfo));
        }
    }

    /**
     * Logs the start, builds a fresh report and then reloads the table. The report's MAC address,
     * vendor and subject are filled in before loadUsage starts sampling.
     */
    @Override
    public void resetDiagnose() {
        logFlurryEvent(AppConstants.STATUS_STARTING);

        if (getListener() == null) {
            return;
        }
        WifiManager manager = getListener().getWifiManager();
        WifiInfo wifiInfo = manager.getConnectionInfo();
        DhcpInfo dhcpInfo = manager.getDhcpInfo();
        NetworkInterface networkInterface = NetworkUtils.getNetworkInterface(wifiInfo);

        report = new DataUsageSample();
        String ip = NetworkUtils.intToIpString(dhcpInfo.ipAddress);
        if (ip.equals("0.0.0.0")) {
            if (StringUtils.isValidIp(getWanIp())) {
                ip = getWanIp();
            } else {
                ip = "N/A";
            }
        }

        report.setLocalIp(ip);
        report.setWanIp(getWanIp());
        report.setMacAddress(NetworkUtils.getMacAddress(wifiInfo, networkInterface));
        // The device type is the vendor name looked up by MAC address, so the MAC address must be
        // set first.
        report.setDeviceType(new VendorDatabase(getActivity()).getVendorName(report.getMacAddress()));
        report.setSubject(String.format(Locale.getDefault(), getString(R.string.subject), getString(R.string.device_usage_report), SettingsKeys.getContactNo()));

        loadUsage();
    }

    /**
     * A good response whose WAN status parses restarts the measurement. A failed response or an
     * unparsed status goes back through onConnectionType, which checks the internet on Wi-Fi or
     * moves on for other types.
     */
    @Override
    public void onResult(HttpResponseItem item) {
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
    public int getFrameId() {
        return R.id.data_usage_frame;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkConnectivity();

        // A run that is part of a full diagnosis defaults to a 2-second window, and a single run
        // defaults to 20 seconds, unless the preferences hold other values.
        if (isDiagnoseAllRunning()) {
            timeoutSeconds = AppConfig.getLongPref("device_usage_timeout_auto", 2L);
        } else {
            timeoutSeconds = AppConfig.getLongPref("device_usage_timeout_individual", 20L);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.data_usage_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a connection type that arrived before the fragment was ready.
        if (reloadFlag) {
            onConnectionType(getConnectionType());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending tick so the runnable does not run after destruction.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (samples != null) {
            samples.clear();
        }
        samples = null;
        report = null;
    }
}
