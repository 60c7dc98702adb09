/*
 * Runs a multi-host route test and shows one row per hop with loss and best, average and worst
 * round trip times, and turns the rows into a text summary and an HTML email report. resetDiagnose
 * builds the adapter and timeouts and then calls setupMtrForm, whose button (or an automatic click
 * during a diagnose-all run) reads the form and calls runNextHost. runNextHost starts a
 * HopPingTask per host with this fragment as its listener. The task's onNodeUpdate calls fill the
 * shared responses array by hop, and onComplete or onCancelled calls flushResults, which
 * aggregates each hop with buildHopResult into adapter rows, then runNextHost moves on until no
 * host is left. The adapter must exist and responses must be non-null before a run starts, which
 * resetDiagnose and beginMtr ensure.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response;

import android.app.ProgressDialog;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.ui.adapter.BaseViewHolder;
import com.zentebex.dignosis.fragment.connectivity.RecyclerFragment;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.ListItem;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.input.RangeFocusListener;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.config.AppConstants;
import com.zentebex.dignosis.util.StringUtils;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.PingExecutor;
import com.zentebex.dignosis.util.ViewUtils;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HeaderLabels;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HopResult;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HostFlag;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingResponse;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.TraceListener;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.task.HopPingTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Runs an MTR style test: pings every hop on the route to the default hosts (or to a custom host)
 * and shows per hop packet loss and best, average and worst round trip times.
 */
public class NetworkResponseFragment extends RecyclerFragment implements TraceListener {

    /**
     * Index of the host currently being tested
     */
    private int hostIndex = -1;

    /**
     * Address of host to use in Ping request. If empty a default server will be used
     */
    private String targetHost = null;

    /**
     * Adapter for the individual formatted Ping response(S)
     */
    private NetworkResponseAdapter adapter = null;

    /**
     * Set when a connection change arrives before the fragment is ready
     */
    private boolean pendingRefresh = false;

    /**
     * Asynchronous task that handles the ping request
     */
    private HopPingTask pingTask = null;


    /**
     * The starting timestamp of the tests in milliseconds
     */
    private long startedAt = 0l;
    /**
     * Timestamp of the last start or finish of a run in milliseconds
     */
    private long lastRunAt;


    /**
     * Per-host share of the configured response timeout, set in resetDiagnose. It is passed to
     * every HopPingTask and is also the hop timeout for default-host runs.
     */
    private long responseTimeout;
    /**
     * Defaults are read once in the constructor. The working values next to them are overwritten
     * at the start of each run by startMtrWithHost.
     */
    private final int defaultPacketSize;
    private int packetSize;
    private final int defaultInterval;
    private int interval;
    private final int defaultIterations;
    /**
     * Also lowered by onIterationTimeout, which changes the loss percentage and bytes sent that
     * later flushes compute.
     */
    private int iterations;
    /**
     * For a custom host this is iterations times interval, for example 5 × 500 = 2500 ms. For the
     * default hosts it equals responseTimeout.
     */
    private long hopTimeout;
    private long hopDiscoveryTimeout;

    /**
     * Maps a hop number from PingResponse.getHopLocation to the responses collected for that hop.
     * It is cleared after each flush and set to null by clearResponses, and while it is null
     * incoming responses are dropped.
     */
    private SparseArray<List<PingResponse>> responses = new SparseArray<>();

    /**
     * Reads the three defaults from AppPreferences, falling back to 64, 500 and 5. Each working
     * value starts equal to its default until a run reads the form.
     */
    public NetworkResponseFragment() {
        AppPreferences config = AppPreferences.getInstance();
        defaultPacketSize = config.getInt("packet_size_default", 64);
        packetSize = defaultPacketSize;
        defaultInterval = config.getInt("iteration_interval_default", 500);
        interval = defaultInterval;
        defaultIterations = config.getInt("iterations_per_host_default", 5);
        iterations = defaultIterations;
    }

    /**
     * Aggregates one hop's responses. The host is taken from the first item. Received bytes are
     * summed over every item, but the RTT sum, the count and the min and max use successful items
     * only. Example: iterations 5 with successes of 10, 20 and 30 ms and two failures gives total
     * 60, average 20, best 10, worst 30 and loss (5 − 3) / 5 × 100 = 40%.
     */
    private HopResult buildHopResult(List<PingResponse> items) {
        List<Float> rrtList = new ArrayList<>();
        int received = 0, lost = 0;
        float rrt = 0l;
        float bytesReceive = 0l;
        String host = null;
        for (PingResponse item : items) {
            if (host == null)
                host = item.getHost();
            bytesReceive += item.getReceivedPacketSize();
            if (item.isSuccess()) {
                rrt += item.getRtt();//total response times.
                received++;
                rrtList.add(item.getRtt());
            } else {
                lost++;
            }
            Logger.logInfo(getTagName(), PingExecutor.toDisplayString(item));
        }
        // The sum and the divisor cover the successful responses only. When none succeeded the
        // average is 0.
        float average = received > 0 ? rrt / received : 0;
        // Depends only on the iterations count, not on packetSize or on the number of items in the
        // list.
        float bytesSent = computeTotalWeight();
        // The loss is measured against the iterations field rather than the list size, so
        // responses missing from the list also count as lost.
        float packetLostPercent = (float) (iterations - received) / iterations * 100;
        // Received can exceed iterations after onIterationTimeout lowers it. Example: 3 received
        // with iterations 2 gives −50, which is turned into 50.
        if (packetLostPercent < 0)
            packetLostPercent = packetLostPercent * -1;
        HopResult result = new HopResult();
        result.setHost(host);
        result.setTotalRtt(rrt);
        result.setBytesSent(bytesSent);
        result.setAverageRtt(average);
        result.setPacketsSent(iterations);
        result.setLossPercent(packetLostPercent);
        result.setBytesReceive(bytesReceive);
        result.setPacketsReceived(received);
        // With no successful response, best and worst keep whatever defaults HopResult has.
        if (!rrtList.isEmpty()) {
            result.setBestRtt(Collections.min(rrtList));
            result.setWorstRtt(Collections.max(rrtList));
        }

        Logger.logInfo(getTagName() + ".calculateResponseForHop", host + ", total iterations: " + iterations + ", packetsReceived: " + received + ", packetsLoss: " + lost + ", data: " + result.toString());
        return result;

    }

    /**
     * Releases the watch the user enters into the M.T.R form to make sure iterations, time interval and packet size are whole numbers.
     *
     * @param editText A view containing the value
     */
    private void releaseListener(EditText editText) {
        // The listener here is the RangeFocusListener that setupMtrForm installed. When no
        // listener is set, the call returns null and nothing is released.
        RangeFocusListener listener = (RangeFocusListener) editText.getOnFocusChangeListener();
        if (listener != null) {
            listener.release();
        }
    }

    /**
     * Clears the collected responses and resets the host index
     */
    private void clearResponses() {
        // Leaves responses null, so beginMtr must create a new array before the next run. Until
        // then onNodeUpdate ignores responses and flushResults does nothing.
        if (responses != null) {
            responses.clear();
        }
        responses = null;
        hostIndex = -1;
    }

    /**
     * Calls {@link NetworkResponseFragment#releaseListener(EditText)} on each of the EditTexts
     */
    private void releaseInputListeners() {
        // Looks up the three numeric fields of the form that setupMtrForm gave range listeners.
        EditText iterationsEt = (EditText) findView(R.id.et_iterations);
        EditText packetEt = (EditText) findView(R.id.et_packet_size);
        EditText intervalEt = (EditText) findView(R.id.et_iteration_interval);

        releaseListener(iterationsEt);
        releaseListener(packetEt);
        releaseListener(intervalEt);
    }

    ///////// SETUP
    private void setupMtrForm() {

        // Returns without wiring anything when the fragment has no view yet.
        View rootView = getView();
        if (rootView == null)
            return;
        //Custom mtr
        final LinearLayout customMtrLayout = (LinearLayout) rootView.findViewById(R.id.custom_mtr);
        Button mtrButton = (Button) customMtrLayout.findViewById(R.id.btn_start_mtr);
        final EditText etDomain = (EditText) customMtrLayout.findViewById(R.id.et_host_address);
        final EditText etIterations = (EditText) customMtrLayout.findViewById(R.id.et_iterations);
        final EditText etInterval = (EditText) customMtrLayout.findViewById(R.id.et_iteration_interval);
        final EditText etPacketSize = (EditText) customMtrLayout.findViewById(R.id.et_packet_size);

        // Each field gets a listener that keeps its value within the configured minimum and
        // maximum for that parameter (see createRangeListener).
        etIterations.setOnFocusChangeListener(createRangeListener(etIterations));
        etInterval.setOnFocusChangeListener(createRangeListener(etInterval));
        etPacketSize.setOnFocusChangeListener(createRangeListener(etPacketSize));
        //Set defaults
        etIterations.setText(String.format(Locale.getDefault(), "%d", defaultIterations));
        etInterval.setText(String.format(Locale.getDefault(), "%d", defaultInterval));
        etPacketSize.setText(String.format(Locale.getDefault(), "%d", defaultPacketSize));
        mtrButton.setOnClickListener(new View.OnClickListener() {

            // Resolves a domain name on a background thread and starts the run only when the
            // lookup yields an IPv4 address. Otherwise it shows a snackbar. Each call creates its
            // own single-thread executor.
            private void resolveHostAndPing(final String host) {
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        String ip = null;
                        try {
                            // The lookup blocks, which is why it runs in doInBackground. Any
                            // exception, such as an unknown host, is logged and leaves ip null.
                            String destIP = InetAddress.getByName(host).getHostAddress(); // Resolve web address.
                            // A resolved address that fails the IPv4 pattern, such as an IPv6 one,
                            // is treated like a failed lookup.
                            if (StringUtils.isNotEmpty(destIP) && NetworkUtils.matches(destIP, NetworkUtils.IPV4_REGEX)) {
                                ip = destIP;
                            }
                        } catch (Exception e) {
                            Logger.logError(getTag(), "checkDNS: " + e.toString());
                        }
                        return ip;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // Runs on the main thread, so startMtrWithHost can touch the form and the
                        // adapter.
                        if (StringUtils.isNotEmpty(s))
                            startMtrWithHost(s);
                        else {
                            ViewUtils.showSnackbar(getView(), "Ping request could not find host \"" + host + "\", Please check the name and try again", Snackbar.LENGTH_SHORT);
                        }
                    }
                }.executeOnExecutor(Executors.newSingleThreadExecutor());
            }

            @Override
            public void onClick(View v) {
                // Any running task is cancelled first. Its status is set to the cancel string, so
                // its onCancelled neither flushes nor starts another host.
                cancelHopTask();
                logFlurryEvent(AppConstants.NETWORK_RESPONSE_START);
                String host = etDomain.getText().toString().trim();
                startedAt = System.currentTimeMillis();
                lastRunAt = System.currentTimeMillis();

                if (!StringUtils.isNotEmpty(host)) {
                    startMtrWithHost(null); // null specifies test to use default host.
                } else if (NetworkUtils.matches(host, NetworkUtils.IPV4_REGEX) || NetworkUtils.matches(host, NetworkUtils.DOMAIN_REGEX)) {
                    if (NetworkUtils.matches(host, NetworkUtils.IPV4_REGEX)) {
                        startMtrWithHost(host);
                    } else {
                        resolveHostAndPing(host);
                    }
                } else {
                    ViewUtils.showSnackbar(getView(), "Please Enter valid ip", Snackbar.LENGTH_SHORT);

                }
            }

            // Reads the three fields, using the defaults for empty text, then picks the timeouts.
            // For the default hosts the form values are discarded and the defaults are used
            // instead.
            private void startMtrWithHost(String host) {
                if (getView() == null) {
                    Logger.logError(getTagName(), "createMTR.View isNull");
                    return;
                }
                String iterations = etIterations.getText().toString();
                NetworkResponseFragment.this.iterations = StringUtils.isNotEmpty(iterations) ? Integer.parseInt(iterations) : defaultIterations;
                String interval = etInterval.getText().toString();
                NetworkResponseFragment.this.interval = StringUtils.isNotEmpty(interval) ? Integer.parseInt(interval) : defaultInterval;
                String packetSize = etPacketSize.getText().toString();
                NetworkResponseFragment.this.packetSize = StringUtils.isNotEmpty(packetSize) ? Integer.parseInt(packetSize) : defaultPacketSize;
                // Only a custom host uses the user's parameters, clamped by clampConfigValue.
                // Example: iterations 500 with a configured max of 100 becomes 100.
                if (StringUtils.isNotEmpty(host)) {

                    // For a custom host the values read above are clamped to the remote config
                    // limits.
                    NetworkResponseFragment.this.packetSize = clampConfigValue("packet_size", "min", "max", NetworkResponseFragment.this.packetSize);
                    NetworkResponseFragment.this.iterations = clampConfigValue("iterations_per_host", "min", "max", NetworkResponseFragment.this.iterations);
                    NetworkResponseFragment.this.interval = clampConfigValue("iteration_interval", "min", "max", NetworkResponseFragment.this.interval);
                    hopDiscoveryTimeout = AppConfig.getLongPref("hop_discovery_custom", 3000L);
                    // The hop timeout grows with the number and spacing of pings. Example: 10
                    // iterations × 1000 ms = 10000 ms.
                    hopTimeout = (NetworkResponseFragment.this.iterations * NetworkResponseFragment.this.interval);
                } else {
                    hopDiscoveryTimeout = AppConfig.getLongPref("hop_discovery_default", 3000L);
                    NetworkResponseFragment.this.iterations = defaultIterations;
                    NetworkResponseFragment.this.interval = defaultInterval;
                    NetworkResponseFragment.this.packetSize = defaultPacketSize;
                    // responseTimeout has already been divided among the default hosts in
                    // resetDiagnose.
                    hopTimeout = responseTimeout;
                }
                beginMtr(host);
            }

            // Prepares a new run. It clears old responses and adapter rows, then starts at host
            // index 0, because clearResponses resets hostIndex to −1 and runNextHost increments
            // it.
            private void beginMtr(String host) {
                setDiagnoseState(getFrameId(), true);
                targetHost = host;
                //Clear the responses if any
                clearResponses();
                // Must follow clearResponses, which sets the field to null. Without this line
                // every response of the new run would be ignored.
                responses = new SparseArray<>();
                adapter.clearItems();
                adapter.notifyDataSetChanged();
                //Hide any visible view if any
                findLinearLayout(R.id.no_connectivity_view).setVisibility(View.GONE);
                //Begin the task!
                runNextHost();
                // The form is hidden while the run is in progress. runNextHost shows it again at
                // the end unless a diagnose-all run is active.
                customMtrLayout.setVisibility(View.GONE);
                StringUtils.hideKeyboard(getActivity());
            }
        });//End on click listener

        //Initial state
        if (isDiagnoseAllRunning()) {
            // If we have an active process, then start it.
            mtrButton.performClick();
        } else {
            customMtrLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Convenience method to fetch the correct {@link RangeFocusListener} for the {@link EditText} used for parameters of the mtr.
     *
     * @param editText The {@link EditText} listening
     * @return an {@link RangeFocusListener} that will guarantee that values for the mtr are within limits it sets.
     */
    @NonNull
    private RangeFocusListener createRangeListener(EditText editText) {
        // Limits come from preferences named after the parameter with "_min" and "_max". An
        // unrecognised field gets a fixed range of 1 to 100.
        RangeFocusListener listener;
        switch (editText.getId()) {
            case R.id.et_iteration_interval:
                listener = new RangeFocusListener(editText, getConfigLimit("iteration_interval", "min"), getConfigLimit("iteration_interval", "max"));
                break;
            case R.id.et_iterations:
                listener = new RangeFocusListener(editText, getConfigLimit("iterations_per_host", "min"), getConfigLimit("iterations_per_host", "max"));
                break;
            case R.id.et_packet_size:
                listener = new RangeFocusListener(editText, getConfigLimit("packet_size", "min"), getConfigLimit("packet_size", "max"));
                break;
            default:
                listener = new RangeFocusListener(editText, 1, 100);
                break;
        }
        return listener;
    }

    /**
     * Values below 1000 ms are shown in ms, and larger ones are divided by 1000 and shown in
     * seconds. Examples: 250 gives "250.0 ms" and 1500 gives "1.5 s". Without the unit, 1500 gives
     * "1.5". NaN matches neither branch and yields an empty string.
     */
    private String formatRtt(float rtt, boolean appendMeasurement) {
        String display = "";
        final String ms = "%.1f ms";
        final String seconds = "%.1f s";
        if (rtt < 1000) {
            display = String.format(Locale.getDefault(), appendMeasurement ? ms : "%.1f", rtt);
        } else if (rtt >= 1000) {
            display = String.format(Locale.getDefault(), appendMeasurement ? seconds : "%.1f", (rtt / 1000));
        }
        return display;
    }

    /**
     * Sums 16 × i for i from 1 to iterations, that is 16 × n(n+1)/2. Example: 5 iterations gives
     * 16 + 32 + 48 + 64 + 80 = 240. Zero or negative iterations give 0.
     */
    private float computeTotalWeight() {
        byte icmpPacketSize = 16;
        float total = 0f;
        for (int i = 1; i <= iterations; i++) {
            total = total + (icmpPacketSize * i);
        }
        return total;
    }

    /**
     * Marks the last host entry in the {@link NetworkResponseAdapter} as no longer running
     */
    private void markLastNotRunning() {
        // The last row is normally the HostFlag that runNextHost added for the host whose task
        // just ended. Disabling it marks that host as finished.
        int lastItemIndex = adapter.getSize() - 1;

        ListItem item = adapter.getItem(lastItemIndex);
        if (item instanceof HostFlag && lastItemIndex >= 0) {
            HostFlag hostFlag = (HostFlag) item;
            hostFlag.setEnabled(false);

            adapter.setItem(lastItemIndex, hostFlag);
            adapter.notifyItemChanged(lastItemIndex);
        }
    }

    /**
     * Turns the collected responses of the host that just finished into a header row and one
     * HopResult row per hop, appended after that host's flag, then empties responses.
     */
    private void flushResults() {
        if (!isReady())
            return;
        if (responses != null && responses.size() > 0) {
            markLastNotRunning();
            float worstRrt = 0;
            String worstHop = "";
            List<ListItem> items = new ArrayList<>();
            // Looks up keys 0 to size() − 1 by value with get(i), so a hop's list is read only
            // when its hop number falls in that range.
            for (int i = 0; i < responses.size(); i++) {
                List<PingResponse> responseList = responses.get(i);
                if (responseList != null && responseList.size() > 0) {
                    HopResult result = buildHopResult(responseList);
                    items.add(result);
                    // worstHop gains an entry only when a hop sets a new maximum. Example: hop
                    // worsts of 10, 5 and 30 ms give "a:10.0 ms, c:30.0 ms, ". The string is used
                    // only for the log line.
                    if (result.getWorstRtt() > worstRrt) {
                        worstRrt = result.getWorstRtt();
                        worstHop = worstHop + result.getHost() + ":" + formatRtt(worstRrt, true) + ", ";
                    }
                }
            }
            Logger.logInfo(getTagName() + ".WORST_RRT", formatRtt(worstRrt, true) + "\n" + worstHop);
            if (items.size() > 0) {
                // Example: with 4 rows before and 3 hop results, the size becomes 8, the insert
                // range starts at 8 − 3 − 1 = 4 with a count of 4, and the list scrolls to row 7.
                adapter.addItem(new HeaderLabels());
                adapter.addAllItems(items);
                int start = adapter.getSize();
                // start is the adapter size after adding, so the header and the hop rows end just
                // before it, and start - 1 scrolls to the last row added.
                adapter.notifyItemRangeInserted(start - items.size() - 1, items.size() + 1);
                getRecyclerView().getLayoutManager().scrollToPosition(start - 1);
            }
            // Emptied so the next host's task starts collecting into an empty array.
            if (responses != null)
                responses.clear();
        }
    }

    /**
     * Starts the ping task for the next host, or finishes the run when no hosts are left.
     */
    private void runNextHost() {
        // Increments the host index and either starts the next host or ends the run. It is also
        // reached from onComplete and onCancelled after each task.
        if (!isReady())
            return;
        hostIndex++;

        // The run ends when there is no adapter or the index passes the end of DNS_SERVERS.
        if (adapter == null || hostIndex >= AppConfig.DNS_SERVERS.length) {
            Logger.logInfo(getTagName(), "MTR completed with " + hostIndex + " hosts");
            if (!isDiagnoseAllRunning()) {
                // Outside a diagnose-all run, zentebexConnected decides whether the
                // no-connectivity view with the email button or the plain no-connectivity layout
                // is shown.
                if (zentebexConnected) {
                    showNoConnectivityView(null, R.id.btn_diagnose_email);
                } else
                    findLinearLayout(R.id.no_connectivity_view).setVisibility(View.VISIBLE);
            }
            setDiagnoseState(getFrameId(), false);
            logFlurryEvent(AppConstants.NETWORK_RESPONSE_END);

            if (!isDiagnoseAllRunning()) {
                findLinearLayout(R.id.custom_mtr).setVisibility(View.VISIBLE);
            }
            // Reports the end of this test and stamps lastRunAt before notifying the screen by its
            // string id.
            diagnoseAllDone(false);
            lastRunAt = System.currentTimeMillis();
            notifyById(R.string.network_response);
            return;//no more hosts
        }

        String host;
        if (StringUtils.isNotEmpty(targetHost)) {
            // A custom host is tested on its own, the default hosts are skipped
            hostIndex = 3;
            host = targetHost;
        } else {
            host = AppConfig.DNS_SERVERS[hostIndex];
        }
        // Each host gets an enabled flag row before its hop rows. markLastNotRunning disables it
        // when the host's results are flushed.
        adapter.addItem(new HostFlag(host, true));
        adapter.notifyItemInserted(adapter.getItemCount() - 1);
        Logger.logInfo(getTagName(), String.format("starting MTR host: %s, iterations[%d]", host, iterations));
        // The task reports back through this fragment's TraceListener methods: onNodeUpdate per
        // response, and onComplete, onCancelled or onIterationTimeout.
        pingTask = new HopPingTask(host, hopTimeout, hopDiscoveryTimeout, packetSize, iterations, interval, responseTimeout, zentebexConnected, this);
        pingTask.execute();
    }

    /**
     * Sets the task's status to the cancel string before cancelling it. onCancelled compares its
     * message with that string and does nothing when they match.
     */
    private void cancelHopTask() {
        if (pingTask != null) {
            pingTask.setTimeoutStatus(getString(R.string.cancel));
            pingTask.cancel(true);
        }
        pingTask = null;
    }

    @Override
    public String getDescription() {
        String description = "";
        if (adapter != null) {
            List<ListItem> items = adapter.getItems();
            if (items == null) {
                Logger.logException(new NullPointerException("Adapter items are null"));
                return "";
            }
            String host = null;
            int count = 1;

            for (ListItem item : items) {
                if (item instanceof HostFlag) {
                    host = ((HostFlag) item).getHost();
                    description = description + "(" + host + ")" + "\n";
                    // The count restarts at every host flag, so the five-row limit applies to each
                    // host separately.
                    count = 1;
                } else if (item instanceof HopResult) {
                    HopResult hopResult = (HopResult) item;
                    if (count <= 5/*Max of 5 results*/) {
                        // Formatted without a unit, so averages of 1000 ms or more appear as
                        // seconds. An empty result, such as from a NaN average, is written as "0".
                        String average = formatRtt(hopResult.getAverageRtt(), false);
                        if (!StringUtils.isNotEmpty(average)) {
                            average = "0";
                        }
                        description = description + hopResult.getHost() + "-" + String.format(Locale.getDefault(), "%.0f", hopResult.getLossPercent()) + "-" + average + "\n";
                    }
                    count++;
                }
            }
        } else {
            for (String host : AppConfig.DNS_SERVERS) {
                description += "(" + host + ")" + "\n";
                description += "" + "*" + "-" + "0" + "-" + "0" + "\n";
            }

        }
        return description;
    }

    @Override
    public DeviceInfoReport getDiagnoseItem() {
        MainNavigator navigator = getListener();
        if (navigator == null)
            return null;
        DeviceInfoReport item = new EmptyTextFormatter();
        item.setMacAddress(getWifiMacAddress(navigator.getWifiManager()));
        item.setLocalIp(getWifiIp(navigator.getWifiManager()));
        item.setWanIp(getWanIp());
        VendorDatabase vendorApi = new VendorDatabase(getActivity());
        String deviceType = vendorApi.getVendorName(item.getMacAddress());
        if (!StringUtils.isNotEmpty(deviceType)) {
            deviceType = "N/A";
        }
        item.setDeviceType(deviceType);
        return item;
    }


    @Override
    public String buildMessage(boolean includeInfo, boolean htmlBody, KeyValue item) {

        DeviceInfoReport basicInfo = getDiagnoseItem();
        if (basicInfo == null) {
            return "";
        }
        String htmlMessage = "";
        if (adapter != null && adapter.getSize() > 0) {
            String headerBackgroundColor = getColorHex(R.color.header_bg);
            String bodyBackgroundColor = getColorHex(R.color.description_bg);
            String textColor = getColorHex(R.color.black);
            String headerColor = getColorHex(R.color.color_primary_light);
            String subHeadingTextColor = getColorHex(R.color.white);
            String headingColor = getColorHex(R.color.colorPrimary);
            htmlMessage = htmlBody ? getString(R.string.email_html_start) : "";
            htmlMessage += getString(R.string.email_table_start);

            if (item != null) {
                htmlMessage += basicInfo.formatRow(getString(R.string.email_basic_info), "User ID", item.getName(), 3, headerBackgroundColor, bodyBackgroundColor, 4);
                htmlMessage += basicInfo.formatRow(getString(R.string.email_basic_info), "Message", item.getValue(), 3, headerBackgroundColor, bodyBackgroundColor, 4);
            }

            htmlMessage += formatStringWithInt(R.string.email_diagnosis_name, 7, headingColor, subHeadingTextColor, getScreenName());

            // append test details first
            if (includeInfo)
                htmlMessage += basicInfo.buildInfoHtml(getActivity(), 3, 4);

            // A "Web Address" row is added only when the host field matches the domain pattern. An
            // entry that matches only the IPv4 pattern adds no row.
            String customHost = ((EditText) findView(R.id.et_host_address)).getText().toString().trim();
            boolean valid = StringUtils.isNotEmpty(customHost) && NetworkUtils.matches(customHost, NetworkUtils.DOMAIN_REGEX);
            EditText et_iterations = (EditText) findView(R.id.et_iterations);
            htmlMessage += basicInfo.formatRow(getString(R.string.email_basic_info), "Ping Size(ms)", packetSize + "", 3, headerBackgroundColor, bodyBackgroundColor, 4);
            // Iterations are taken from the text field as typed, while packet size and interval
            // come from the working values used by the run.
            htmlMessage += basicInfo.formatRow(getString(R.string.email_basic_info), "Iterations", "" + et_iterations.getText().toString(), 3, headerBackgroundColor, bodyBackgroundColor, 4);
            htmlMessage += basicInfo.formatRow(getString(R.string.email_basic_info), "Interval(ms)", interval + " ms", 3, headerBackgroundColor, bodyBackgroundColor, 4);
            if (valid) {
                htmlMessage += basicInfo.formatRow(getString(R.string.email_basic_info), "Web Address", customHost, 3, headerBackgroundColor, bodyBackgroundColor, 4);
            }

            htmlMessage += basicInfo.buildBody(getActivity(), 3, 4);
            for (ListItem listItem : adapter.getItems()) {
                if (listItem instanceof HostFlag) {
                    String hostAddress = ((HostFlag) listItem).getHost();

                    htmlMessage += formatStringWithInt(R.string.email_diagnosis_name, 7, headingColor, subHeadingTextColor, hostAddress);
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Hostname", 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Loss%", 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Sent", 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Received", 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Best", 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Average", 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerColor, subHeadingTextColor, "Worst", 14 + "%");

                } else if (listItem instanceof HopResult) {
                    htmlMessage += "<tr>";
                    HopResult hopResult = (HopResult) listItem;
                    String host, lossPercent, iterations, successfulIteration, bestRtt, averageRtt, worstRtt;
                    host = hopResult.getHost();

                    // A hop shown as "*" or with 100% loss has no usable numbers, so every column
                    // except the host is filled with "*" and the loss is written as "100".
                    if (host.equals("*") || hopResult.getLossPercent() == 100) { // no reply from this hop

                        host = hopResult.getHost();
                        lossPercent = "100";
                        iterations = "*";
                        successfulIteration = "*";
                        bestRtt = "*";
                        averageRtt = "*";
                        worstRtt = "*";

                    } else {

                        host = hopResult.getHost();
                        lossPercent = String.format(Locale.getDefault(), "%.0f", hopResult.getLossPercent());
                        iterations = String.format(Locale.getDefault(), "%.0f", hopResult.getPacketsSent());
                        successfulIteration = String.format(Locale.getDefault(), "%.0f", hopResult.getPacketsReceived());
                        bestRtt = formatRtt(hopResult.getBestRtt(), true);
                        averageRtt = formatRtt(hopResult.getAverageRtt(), true);
                        worstRtt = formatRtt(hopResult.getWorstRtt(), true);
                    }

                    htmlMessage += formatString(R.string.email_diagnosis_row, headerBackgroundColor, textColor, host, 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, bodyBackgroundColor, textColor, lossPercent, 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerBackgroundColor, textColor, iterations, 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, bodyBackgroundColor, textColor, successfulIteration, 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerBackgroundColor, textColor, bestRtt, 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, bodyBackgroundColor, textColor, averageRtt, 14 + "%");
                    htmlMessage += formatString(R.string.email_diagnosis_row, headerBackgroundColor, textColor, worstRtt, 14 + "%");
                    htmlMessage += "</tr>";
                }

            }

            htmlMessage += getString(R.string.email_table_end);
            htmlMessage += htmlBody ? getString(R.string.email_format_end) + getString(R.string.email_html_end) : "";
        }
        return htmlMessage;
    }


    /**
     * Reads the preference named key + "_" + type, such as "packet_size_min", falling back to 1
     * when it is missing.
     */
    public int getConfigLimit(String key, String type) {
        AppPreferences config = AppPreferences.getInstance();
        return config.getInt(key + "_" + type, 1);
    }

    /**
     * Returns value when it lies strictly between the two limits, limit2 when value is at least
     * limit2, and limit1 otherwise. Example with limits 1 and 100: 0 gives 1, 50 gives 50, 150
     * gives 100. With neither preference set, both limits are 1 and the result is always 1.
     */
    public int clampConfigValue(String key, String limit1, String limit2, int value) {
        int limit1num, limit2num;
        limit1num = getConfigLimit(key, limit1);
        limit2num = getConfigLimit(key, limit2);
        if (value > limit1num) {
            if (value < limit2num) {
                limit1num = value;
            } else {
                limit1num = limit2num;
            }
        }
        return limit1num;
    }

    @Override
    public void onNoConnectivity(boolean connectivity) {
        super.onNoConnectivity(connectivity);
        if (!connectivity)
            resetDiagnose();
        else
            diagnoseAllDone(false);

    }

    @Override
    public void onConnectionType(int connectionType) {
        super.onConnectionType(connectionType);
        // refresh once the fragment is ready
        pendingRefresh = true;
        if (isReady()) {
            pendingRefresh = false;
            // On Wi-Fi the internet check runs first. Its outcome arrives in onResult, which calls
            // resetDiagnose when parseWanStatus accepts the response.
            if (connectionType == codeWifi)
                checkInternet(false);
            else {
                diagnoseAllDone(false);
            }
        }
    }


    @Override
    public void sendShortMessage(int diagnoseType, KeyValue item) {
        switch (diagnoseType) {
            case 0://copy
                MainNavigator listener = getListener();
                if (listener == null)
                    return;
                WifiManager wm = listener.getWifiManager();
                WifiInfo connectionInfo = wm.getConnectionInfo();
                DhcpInfo dhcpInfo = wm.getDhcpInfo();
                // DhcpInfo stores the gateway as an int, which NetworkUtils turns into a dotted
                // address before the MAC lookup.
                String gatewayName = NetworkUtils.intToIpString(dhcpInfo.gateway);
                String diagnosisReport = "";
                diagnosisReport += "SSID: " + connectionInfo.getSSID() + "\nBSSID: " + connectionInfo.getBSSID() + "\nDG: " + gatewayName + "\nDG MAC: " + lookupMacAddress(gatewayName) + "\n";


                break;
            case 1:
                new EmailTask(new ProgressDialog(getActivity()), this).execute(
                        // description
                        String.format(
                                Locale.getDefault(),
                                getString(R.string.subject),
                                getString(R.string.network_response_report),
                                SettingsKeys.getContactNo())
                        ,
                        // HTML
                        buildMessage(true, true, item)
                );
        }
    }

    @Override
    public int getFrameId() {
        return R.id.network_response_frame;
    }

    @Override
    public void resetDiagnose() {
        if (!isReady())
            return;
        if (isDiagnoseAllRunning()) {
            responseTimeout = AppConfig.getLongPref("network_response_timeout_auto", 5000L);
        } else {
            responseTimeout = AppConfig.getLongPref("network_response_timeout_individual", 5000L);
        }
        // Example: with 5000 ms configured and an array of 5 hosts, each default host gets 1000
        // ms.
        responseTimeout = responseTimeout / AppConfig.DNS_SERVERS.length;// share of the timeout per default host
        hopTimeout = responseTimeout;

        hostIndex = -1;
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new NetworkResponseAdapter(null, this);
        setRecyclerAdapter(adapter);
        setDiagnoseState(getFrameId(), false);
        // A diagnose-all run drops any custom host, hides the form and resets the iterations
        // field, so the automatic click tests the default hosts.
        if (isDiagnoseAllRunning()) {
            logFlurryEvent(AppConstants.NETWORK_RESPONSE_START);
            targetHost = null;
            hostIndex = -1;
            LinearLayout mtrForm = findLinearLayout(R.id.custom_mtr);
            mtrForm.setVisibility(View.GONE);
            EditText etIterations = (EditText) mtrForm.findViewById(R.id.et_iterations);
            etIterations.setText(String.format(Locale.getDefault(), "%d", defaultIterations));
        }
        setupMtrForm();
    }


    @Override
    public void onResult(HttpResponseItem result) {
        // When the response is not OK or the WAN status is not accepted, the connection type is
        // handled again instead of resetting.
        if (isResponseOk(result)) {
            if (parseWanStatus(result.getMessage())) {
                resetDiagnose();
            } else {
                onConnectionType(getConnectionType());
            }
        } else {
            onConnectionType(getConnectionType());
        }
    }


    ///////// CALLBACKS

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the connectivity check, whose callbacks may arrive before the view exists.
        // pendingRefresh covers that case.
        checkConnectivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.network_response_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Responses are set to null first so that late responses are dropped. Cancelling with the
        // cancel status keeps onCancelled from flushing or starting a host.
        clearResponses();
        cancelHopTask();
        pendingRefresh = false;
        startedAt = 0l;
        lastRunAt = 0l;
    }


    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo(getTagName(), "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(getTagName(), "onResume");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a connection change that arrived while the fragment was not ready.
        if (pendingRefresh) {
            onConnectionType(getConnectionType());
        }
    }

    ///////// HOP PING TASK CALLBACKS

    @Override
    public void onComplete(long tag, SparseArray<PingResponse> items) {
        // The flushed data is what onNodeUpdate gathered in responses. Flushing before runNextHost
        // keeps each host's rows under its own flag.
        flushResults();
        runNextHost();
    }

    @Override
    public void onCancelled(String message) {
        Logger.logError(getTagName(), "onCancelNetworkResponseTask");
        // A task stopped by cancelHopTask belongs to a run that was restarted or ended, so it
        // neither flushes nor starts a host. Any other cancelled task takes the same path as a
        // completed one: its partial results are flushed and the next host starts.
        if (isReady() && !getString(R.string.cancel).equals(message)) {
            flushResults();
            runNextHost();
        }
    }

    @Override
    public void onItemChildClick(BaseViewHolder holder, int viewId) {
        super.onItemChildClick(holder, viewId);
        // A position past the end of the adapter or a row that is not a HopResult shows nothing.
        // Only a tap on the hop address view shows its IP address.
        int position = holder.getAdapterPosition();


        ListItem item = adapter.getItem(position);
        HopResult result = null;
        if (adapter != null && adapter.getItemCount() > position && item instanceof HopResult)
            result = (HopResult) item;
        if (result != null && viewId == R.id.tv_hop_address) {
            ViewUtils.showSnackbar(getView(), "IP address: " + result.getHost(), Snackbar.LENGTH_SHORT);
        }

    }

    @Override
    public void onIterationTimeout(int iterationCount, long sendDelay) {
        Logger.logError(getTagName(), "onIterationTimeout");
        // Replaces the working iteration count with the value the task reports. Later loss
        // percentages, bytes-sent totals and the next host's task use the new value.
        iterations = iterationCount;
    }

    @Override
    public void onNodeUpdate(String host, PingResponse nodeData) {
        // Responses that arrive after clearResponses and before beginMtr creates a new array are
        // dropped.
        if (responses == null)
            return;
        if (nodeData != null) {
            // Responses are grouped by hop number. The first response for a hop creates that hop's
            // list.
            int hop = nodeData.getHopLocation();
            List<PingResponse> items = responses.get(hop);
            if (items == null) {
                items = new ArrayList<>();
                items.add(nodeData);
                responses.put(hop, items);
            } else {
                items.add(nodeData);
                responses.put(hop, items);
            }
        }

    }

    @Override
    public String getScreenName() {
        // Also used as the heading of the emailed report.
        return getString(R.string.network_response);
    }
}
