/*
 * Tests the data usage section by driving Robolectric's TrafficStats shadow. Each test sets the
 * device's total received and sent byte counters and advances the main looper clock. It then reads
 * the table the section builds in data_usage_container, its description and its e-mail report.
 * Opened alone, the section samples every 5 seconds over 20; in Diagnose All it samples for two
 * seconds and then places NetworkResponseFragment. Table rates are bits per second over the last
 * interval, with 1024 bits to a Kbit, while the description and report give each interval's total.
 */
package com.zentebex.dignosis.datausage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.TrafficStats;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.NetworkResponseFragment;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataUsageTest extends AppTestCase {

    /**
     * These are the byte counts the counters hold when the section starts; the results depend only
     * on later increases.
     */
    private static final int RX = 100000, TX = 50000;

    /**
     * The table's rows, each as its cells' texts joined by "|".
     */
    private static List<String> rows(ViewGroup table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Every child is cast to a ViewGroup and every cell to a TextView, so a child of any
            // other kind fails the test with a ClassCastException.
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    /**
     * Opens DiagnoseActivity with Diagnose All running, and places the section as the active
     * users section hands on to it.
     */
    private static DiagnoseActivity runInDiagnoseAll() throws Exception {
        joinWifi();
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        // Busy marks a Diagnose All run; attaching the fragment directly reproduces the hand-on
        // from active users without running that section.
        activity.setBusy(true);
        activity.attachFragment(R.id.data_usage_frame, new DataUsageFragment());
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the section from the main screen, with RX and TX bytes counted so far, and waits for
     * its table: the titles and a row for each 5 s of the 20 s configured.
     */
    private static DiagnoseActivity openDataUsage() throws Exception {
        joinWifi();
        // The counters are set before the activity exists, so the section's first reading is RX
        // and TX.
        ShadowTrafficStats.setTotalRxBytes(RX);
        ShadowTrafficStats.setTotalTxBytes(TX);
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        activity.findViewById(R.id.data_usage).performClick();
        shadowOf(getMainLooper()).idle();
        ViewGroup table = activity.findViewById(R.id.data_usage_container);
        // Six children are expected: the title row plus Current and four older rows.
        await(() -> table.getChildCount() == 6, 10000);
        return activity;
    }

    @Test
    public void samplesTheTrafficEveryFiveSecondsAndShowsItNewestFirst() throws Exception {
        DiagnoseActivity activity = openDataUsage();
        ViewGroup table = activity.findViewById(R.id.data_usage_container);

        int rx = RX, tx = TX;
        // For k from 1 to 5 the received bytes per interval are 640, 1280, 1920, 2560 and 3200,
        // each followed by 5 s so one sample falls in each. The newest, k = 5, is shown as
        // Current: 3200 bytes over 5 s are 640 bytes a second, or 5120 bits, which divided by 1024
        // gives 5.00 Kbps. Upload is ten times that, 50.00 Kbps.
        for (int k = 1; k <= 5; k++) {
            // until the next sample the device receives 640 * k bytes and sends 6400 * k
            ShadowTrafficStats.setTotalRxBytes(rx += 640 * k);
            ShadowTrafficStats.setTotalTxBytes(tx += 6400 * k);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        }

        // per second: 640 * k / 5 bytes are k Kbit
        assertEquals(Arrays.asList("Time|Download|Upload", "Current|5.00 Kbps|50.00 Kbps", "5 sec ago|4.00 Kbps|40.00 Kbps",
                "10 sec ago|3.00 Kbps|30.00 Kbps", "15 sec ago|2.00 Kbps|20.00 Kbps", "20 sec ago|1.00 Kbps|10.00 Kbps"), rows(table));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_usage_frame).findViewById(R.id.btn_diagnose_email).getVisibility());

        DataUsageFragment fragment = (DataUsageFragment) activity.getFragment(R.id.data_usage_frame);
        // The description lists totals, not rates: the newest interval's 3200 bytes are 25600
        // bits, shown as 25.00 Kb, and its 32000 sent bytes are 250.00 Kb, labelled 0s, with each
        // older interval 5 s further back.
        assertEquals("0s25.00 Kb 250.00 Kb\n5s20.00 Kb 200.00 Kb\n10s15.00 Kb 150.00 Kb\n15s10.00 Kb 100.00 Kb\n20s5.00 Kb 50.00 Kb\n",
                fragment.getDescription());
        // Tags are replaced by spaces and runs of whitespace collapsed, so the HTML report can be
        // matched as plain text.
        String report = fragment.buildMessage(false, false, null).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(report, report.contains("Time Download Upload Current 25.00 Kb 250.00 Kb 5 sec ago 20.00 Kb 200.00 Kb "
                + "10 sec ago 15.00 Kb 150.00 Kb 15 sec ago 10.00 Kb 100.00 Kb 20 sec ago 5.00 Kb 50.00 Kb"));
    }

    @Test
    public void inDiagnoseAllItSamplesTwoSecondsAndHandsOnToNetworkResponse() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(RX);
        ShadowTrafficStats.setTotalTxBytes(TX);
        DiagnoseActivity activity = runInDiagnoseAll();
        ViewGroup table = activity.findViewById(R.id.data_usage_container);
        // Two children are expected here, one Download row and one Upload row, with no title row.
        await(() -> table.getChildCount() == 2, 10000);

        ShadowTrafficStats.setTotalRxBytes(RX + 1280);
        ShadowTrafficStats.setTotalTxBytes(TX + 12800);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second second adds 2560 in and 25600 out; the upload 25600 bytes are 204800 bits,
        // shown as 200.00 Kbps, and the first second's amounts must not appear.
        ShadowTrafficStats.setTotalRxBytes(RX + 1280 + 2560);
        ShadowTrafficStats.setTotalTxBytes(TX + 12800 + 25600);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the last second's traffic: 2560 bytes are 20 Kbit
        assertEquals(Arrays.asList("Download|20.00 Kbps", "Upload|200.00 Kbps"), rows(table));
        // After the two seconds the section has placed NetworkResponseFragment in its frame, the
        // next step of Diagnose All.
        assertTrue(activity.getFragment(R.id.network_response_frame) instanceof NetworkResponseFragment);
    }

    @Test
    public void aRestartedDiagnosisSamplesAfreshAndStillFinishes() throws Exception {
        DiagnoseActivity activity = openDataUsage();
        // One 5 s interval passes so that the first run has taken a sample before it is restarted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        // e.g. the connectivity changed after the first sample
        DataUsageFragment fragment = (DataUsageFragment) activity.getFragment(R.id.data_usage_frame);
        // The counters stay fixed from here on, so every amount is 0; the check is on the count:
        // exactly five entries, 0s to 20s, with none left from the first run.
        fragment.resetDiagnose();
        // 25 s is more than the 20 s a run takes, so the new run ends within it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));

        // five samples, all of the new run, and the run has ended
        assertEquals("0s0.00 Kb 0.00 Kb\n5s0.00 Kb 0.00 Kb\n10s0.00 Kb 0.00 Kb\n15s0.00 Kb 0.00 Kb\n20s0.00 Kb 0.00 Kb\n",
                fragment.getDescription());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_usage_frame).findViewById(R.id.btn_diagnose_email).getVisibility());
    }

    @Test
    public void withoutTrafficStatsItSaysSoAndHandsOn() throws Exception {
        // Both counters report TrafficStats.UNSUPPORTED, the platform's value for stats the device
        // cannot give.
        ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.UNSUPPORTED);
        ShadowTrafficStats.setTotalTxBytes((int) TrafficStats.UNSUPPORTED);
        DiagnoseActivity activity = runInDiagnoseAll();
        // The hand-on to NetworkResponseFragment must still happen; the wait polls for it instead
        // of idling a fixed time.
        await(() -> activity.getFragment(R.id.network_response_frame) instanceof NetworkResponseFragment, 10000);

        // The snackbar's text view is found by the design library's id, and the table must stay
        // empty because no sample is shown.
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Device stats are not available", snackbar.getText().toString());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.data_usage_container)).getChildCount());
    }
}
