/*
 * Exercises the network response section, which pings a host hop by hop and lists the rows through
 * NetworkResponseAdapter. Every test on the section goes through DiagnoseActivity under
 * Robolectric with real pings on the LAN. A run hides the custom form and shows it again at its
 * end, so the tests wait on the form's visibility. Each host gives a HostFlag row, then
 * HeaderLabels, then one HopResult per hop. Other tests call PingExecutor on a real ping process,
 * drive the Diagnose All chain, and check address validation. The activity and form fields are set
 * by the open helpers at the start of each test.
 */
package com.zentebex.dignosis.networkresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.core.ListItem;
import com.zentebex.dignosis.fragment.DiagnoseAllActivity;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.NetworkResponseAdapter;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.NetworkResponseFragment;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HeaderLabels;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HopResult;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HostFlag;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingRequest;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingResponse;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.util.PingExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NetworkResponseTest extends AppTestCase {

    private DiagnoseActivity activity;
    private View form;

    /** Opens the main screen with the configured (short) timeouts, then the section's form. */
    private void openMainScreen() throws Exception {
        joinWifi();
        activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        // Waiting for the configuration timestamp means its short timeouts and minimum packet size
        // apply to the run.
        await(() -> AppPreferences.getInstance().getLong("configuration_updated_at", -1L) != -1L, 10000);
        form = activity.findViewById(R.id.network_response_frame);
    }

    private void openForm() throws Exception {
        openMainScreen();
        activity.findViewById(R.id.network_response).performClick();
        // Running the looper commits the fragment transaction from the click, so custom_mtr exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        form = activity.findViewById(R.id.custom_mtr);
        await(() -> form.getVisibility() == View.VISIBLE, 10000);
    }

    /**
     * Empty strings are passed through unchanged; the section falls back to its defaults for them.
     */
    private void start(String host, String iterations, String interval, String packetSize) {
        ((EditText) form.findViewById(R.id.et_host_address)).setText(host);
        ((EditText) form.findViewById(R.id.et_iterations)).setText(iterations);
        ((EditText) form.findViewById(R.id.et_iteration_interval)).setText(interval);
        ((EditText) form.findViewById(R.id.et_packet_size)).setText(packetSize);
        form.findViewById(R.id.btn_start_mtr).performClick();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.network_response_frame).findViewById(R.id.recycler_view);
    }

    private List<ListItem> rows() {
        List<ListItem> items = ((NetworkResponseAdapter) list().getAdapter()).getItems();
        // The adapter has no list before a first run. Mapping that to an empty list lets size
        // checks give 0.
        return items == null ? List.of() : items;
    }

    private String snackbar() {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // An absent snackbar reads as "", so polling lambdas can call contains on the result
        // without a null check.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void customHostOnLoopbackGivesItsHopRowsWithoutLoss() throws Exception {
        openForm();
        start("127.0.0.1", "2", "500", "8"); // packet size below the configured minimum, 32
        assertEquals(View.GONE, form.getVisibility());
        await(() -> form.getVisibility() == View.VISIBLE, 20000);

        List<ListItem> rows = rows();
        // Loopback answers at the first hop, so one host gives exactly a flag, a header and one
        // hop.
        assertEquals(3, rows.size());
        assertEquals("127.0.0.1", ((HostFlag) rows.get(0)).getHost());
        assertTrue(rows.get(1) instanceof HeaderLabels);
        HopResult hop = (HopResult) rows.get(2);
        assertEquals(0f, hop.getLossPercent(), 0);
        assertEquals(2f, hop.getPacketsReceived(), 0);
        assertTrue(hop.getBestRtt() > 0 && hop.getBestRtt() <= hop.getAverageRtt() && hop.getAverageRtt() <= hop.getWorstRtt());

        // The list starts unscrolled, so child 2 is the view bound to adapter position 2.
        View row = list().getChildAt(2); // as shown
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.tv_hop_address)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_hop_loss)).getText().toString());

        NetworkResponseFragment fragment = (NetworkResponseFragment) activity.getFragment(R.id.network_response_frame);
        String report = fragment.buildMessage(true, true, null);
        assertTrue(report.contains(">127.0.0.1</font>"));
        assertTrue(report.contains(">32</td>")); // the packet size, raised to the configured minimum
    }

    @Test
    public void customHostThatNobodyHoldsGivesAnUnansweredRowWithFullLoss() throws Exception {
        openForm();
        start("10.77.0.6", "1", "100", "64"); // in the LAN's /29, where no host answers
        await(() -> form.getVisibility() == View.VISIBLE, 20000);

        // An address nobody answers produces a hop shown as "*" with every packet lost.
        assertTrue(rows().stream().anyMatch(row -> row instanceof HopResult
                && ((HopResult) row).getHost().equals("*") && ((HopResult) row).getLossPercent() == 100f));
    }

    @Test
    public void customRunWithEmptyFieldsStartedAgainRunsOnceWithTheDefaults() throws Exception {
        openForm();
        start("127.0.0.1", "", "", "");
        start("127.0.0.1", "", "", ""); // again while the first run is active
        await(() -> form.getVisibility() == View.VISIBLE, 20000);
        assertEquals(3, rows().size()); // the first run's cancellation neither ends nor doubles the second
    }

    @Test
    public void unansweredHopAveragesZero() throws Exception {
        openForm();
        start("10.77.0.6", "1", "100", "64");
        await(() -> form.getVisibility() == View.VISIBLE, 20000);
        assertEquals(0f, ((HopResult) rows().get(2)).getAverageRtt(), 0); // no reply, so no time
    }

    @Test
    public void pingOfAnUnreachableHostWithErrorsInItsStatisticsGivesAFailedResponse() throws Exception {
        PingRequest request = new PingRequest();
        request.setTtl(-1); // as the hops are pinged
        request.setPacketSize(64);
        // the unanswered address resolution makes the statistics read "0 received, +N errors, 100% packet loss"
        Process ping = new ProcessBuilder("ping", "-c", "1", "-w", "5", "10.77.0.5").start();
        PingResponse response = PingExecutor.readPingOutput(ping, request, true);
        assertFalse(response.isSuccess());
        assertEquals(0f, response.getReceivedPacketSize(), 0);
    }

    @Test
    public void diagnoseAllRunsEveryConfiguredHostAndEndsTheChain() throws Exception {
        openMainScreen();
        // 2 s per host instead of 0.5 s: three pings each, so a slow ping on a busy machine still leaves its row
        AppPreferences.getInstance().putLong("network_response_timeout_auto", 8000L);
        // as the Diagnose All button starts the chain, and the data usage section hands on
        Field sharing = DiagnoseAllActivity.class.getDeclaredField("sharing");
        sharing.setAccessible(true);
        sharing.setBoolean(activity, true);
        // Attaching the fragment directly starts the section as if the previous section had handed
        // on to it.
        activity.attachFragment(R.id.network_response_frame, new NetworkResponseFragment());
        // Busy clears only when the chain ends, which bounds the wait for every host.
        await(() -> !activity.isBusy(), 30000);

        List<String> hosts = new ArrayList<>(), hops = new ArrayList<>();
        for (ListItem row : rows()) {
            if (row instanceof HostFlag) {
                hosts.add(((HostFlag) row).getHost());
            } else if (row instanceof HopResult) {
                hops.add(((HopResult) row).getHost());
            }
        }
        assertEquals(List.of(AppConfig.DNS_SERVERS), hosts); // the loopback addresses (pom)
        // Every configured server is local, so each host gives one hop bearing its own address, in
        // the same order as the flags.
        assertEquals(hosts, hops);
        // In the chain the custom form stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.custom_mtr).getVisibility());
        // the Diagnose All panel offers the report once the chain has ended
        View email = activity.findViewById(R.id.share_diagnose_all_result).findViewById(R.id.btn_diagnose_email);
        await(() -> email.getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void hostsThatAreNoAddressOrDoNotResolveAreRefused() throws Exception {
        openForm();
        start("not a host", "1", "100", "64");
        shadowOf(Looper.getMainLooper()).idle();
        // The text fails validation before any network work starts, so one looper pass shows the
        // message and the form stays open.
        assertEquals("Please Enter valid ip", snackbar());
        assertEquals(View.VISIBLE, form.getVisibility());

        start("nowhere.lan", "1", "100", "64");
        // A well-formed name that does not resolve is refused later, after the lookup, so the test
        // polls for the message.
        await(() -> snackbar().contains("could not find host"), 10000);
        assertEquals("Ping request could not find host \"nowhere.lan\", Please check the name and try again", snackbar());
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(0, rows().size());
    }
}
