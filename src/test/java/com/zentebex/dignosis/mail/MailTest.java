/*
 * Drives DiagnoseActivity under Robolectric through its e-mail paths, then reads what the relay
 * wrote to disk. Each test counts the mail directory before sending, then waits for the next
 * numbered .eml file and parses it with Jakarta Mail. The tests share files under target/lan. The
 * tests that change the relay's accounts or the customer list read the old bytes first and write
 * them back in finally, so later tests see the original files. Waiting is done by advancing the
 * main looper's clock, except in the Diagnose All test, whose speed test runs on real threads.
 */
package com.zentebex.dignosis.mail;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.R.id;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.speedtest.SpeedTestFragment;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Reports mailed through the relay on the LAN (stubs/servers/servers/MailRelay.java), which
 * writes every message it receives to target/lan/mail.
 */
public class MailTest extends AppTestCase {

    /**
     * awaitMail opens the file named by the count taken before sending, so the relay's files must
     * be numbered from zero. For example, with 3 files present, the next message is 3.eml.
     */
    private static final Path MAIL = Paths.get("target/lan/mail");

    /**
     * Counts every entry in the directory, not only .eml files. The stream from Files.list holds
     * the directory open, so try-with-resources closes it.
     */
    private static long mailCount() throws Exception {
        try (java.util.stream.Stream<Path> files = Files.list(MAIL)) {
            return files.count();
        }
    }

    /**
     * Waits for the relay's next message after the given count.
     */
    private static MimeMessage awaitMail(long before) throws Exception {
        // A failure to list the directory counts as "not yet", so the wait keeps polling instead
        // of failing at once.
        idleUntil(() -> {
            try {
                return mailCount() > before;
            } catch (Exception e) {
                return false;
            }
        });
        // The empty Properties session is only used to parse the stored message; nothing is sent
        // through it.
        try (InputStream in = Files.newInputStream(MAIL.resolve(before + ".eml"))) {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    /**
     * Runs the main looper, its clock ahead, until the condition holds.
     */
    private static void idleUntil(BooleanSupplier condition) throws Exception {
        // Each poll moves the main looper's clock 200 ms ahead and runs what falls due, so delayed
        // posts in the app fire without real waiting. The poll is bounded by the 20000 given to
        // await.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, 20000);
    }

    /**
     * The e-mail address and contact number are stored before the activity is built. The contact
     * number later appears in the report's subject and in the sales lead.
     */
    private static DiagnoseActivity openWithUser() throws Exception {
        joinWifi();
        AppPreferences.getInstance().putString("email", "user@example.com");
        AppPreferences.getInstance().putString("contact_no", "03001234567");
        return Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
    }

    /**
     * Works on whatever dialog was shown last, so it must follow the click on an e-mail button
     * that opens the send dialog.
     */
    private static void typeAndSend(String userId, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_user_id)).setText(userId);
        ((EditText) dialog.findViewById(R.id.et_short_message)).setText(message);
        dialog.findViewById(R.id.btn_send_email).performClick();
    }

    /**
     * Data usage, the section that needs no server, run to its end; returns its e-mail button.
     */
    private static View runDataUsage(DiagnoseActivity activity) throws Exception {
        // Gives the traffic counters nonzero totals, so the data usage section has figures to
        // report.
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(3000);
        activity.findViewById(R.id.data_usage).performClick();
        View[] button = new View[1];
        // The button may not be inflated yet, so the lambda checks for null before reading its
        // visibility. The one-element array carries the found view out of the lambda, because a
        // captured local must be effectively final.
        idleUntil(() -> (button[0] = activity.findViewById(R.id.data_usage_frame).findViewById(R.id.btn_diagnose_email)) != null
                && button[0].getVisibility() == View.VISIBLE);
        return button[0];
    }

    @Test
    public void aSectionMailsItsReportWithTheTypedUserIdAndMessage() throws Exception {
        DiagnoseActivity activity = openWithUser();
        runDataUsage(activity).performClick();
        // The count is taken after the dialog opens but before send, so the message awaited is the
        // one this send produced.
        long before = mailCount();
        typeAndSend("user-42", "slow at night");

        MimeMessage mail = awaitMail(before);
        assertEquals("support@relay.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(activity.getString(R.string.subject, activity.getString(R.string.device_usage_report), "03001234567"),
                mail.getSubject());
        String html = mail.getContent().toString();
        assertTrue(html, html.contains("user-42") && html.contains("slow at night"));
    }

    @Test
    public void theRelayRefusingTheLoginSendsNothingAndNothingCrashes() throws Exception {
        Path accounts = Paths.get("target/lan/mail-accounts");
        byte[] saved = Files.readAllBytes(accounts);
        // Replaces the accounts file with a different password for the app's account, so the relay
        // refuses the app's login.
        Files.write(accounts, "app@relay.example another-password\n".getBytes());
        try {
            Thread.sleep(500); // the relay reads its accounts again
            DiagnoseActivity activity = openWithUser();
            runDataUsage(activity).performClick();
            long before = mailCount();
            typeAndSend("user-42", "refused");
            // The test waits for the progress dialog to close instead of waiting for mail, because
            // no mail is expected.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // EmailTask's progress, dismissed at its end

            // The extra wait gives a late message time to land before the count is compared.
            Thread.sleep(500);
            assertEquals(before, mailCount());
            TextView snackbar = activity.findViewById(id.snackbar_text);
            // The snackbar may not exist at all. The test only requires that, if it exists, it
            // does not claim success.
            assertTrue(snackbar == null || !"Email sent".contentEquals(snackbar.getText()));
        } finally {
            Files.write(accounts, saved);
        }
    }

    @Test
    public void aNonCustomerIsOfferedTheSalesLeadTheDialerAndOk() throws Exception {
        Path customers = Paths.get("target/lan/customers");
        byte[] saved = Files.readAllBytes(customers);
        // An empty customers file makes the user a non-customer, so the connectivity check shows
        // the non-customer status with its call, e-mail and OK buttons.
        Files.write(customers, new byte[0]);
        try {
            DiagnoseActivity activity = openWithUser();
            activity.findViewById(R.id.verify_connectivity).performClick();
            View panel = activity.findViewById(R.id.verify_connectivity_frame);
            idleUntil(() -> panel.findViewById(R.id.btn_no_connectivity_email) != null
                    && panel.findViewById(R.id.btn_no_connectivity_email).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.non_zentebex_connected),
                    ((TextView) panel.findViewById(R.id.tv_connectivity_status)).getText().toString());

            panel.findViewById(R.id.btn_no_connectivity_call).performClick();
            // The call button must start a dial intent, which the shadow application records as
            // the next started activity.
            Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());

            long before = mailCount();
            // The lead is sent straight from the button with no dialog. It carries the stored
            // e-mail address and contact number to the leads address.
            panel.findViewById(R.id.btn_no_connectivity_email).performClick();
            MimeMessage mail = awaitMail(before);
            assertEquals("leads@relay.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
            String html = mail.getContent().toString();
            assertTrue(html, html.contains("user@example.com") && html.contains("03001234567"));

            panel.findViewById(R.id.btn_no_connectivity_ok).performClick();
            // Running the main looper lets the posted hide take effect before the panel's
            // visibility is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, panel.getVisibility());
        } finally {
            Files.write(customers, saved);
        }
    }

    @Test
    public void diagnoseAllRunsEverySectionAndMailsOneReportOfThemAll() throws Exception {
        // Location permission is granted first, so the scan results set below can be read by the
        // Wi-Fi section.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        DiagnoseActivity activity = openWithUser();
        shadowOf(activity.getWifiManager()).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("lan", "b8:27:eb:00:00:01", "[ESS]", -50, 2437),
                ShadowScanResult.newInstance("neighbour", "50:c7:bf:00:00:04", "[ESS]", -60, 2412))));
        AppPreferences prefs = AppPreferences.getInstance();
        // configuration_updated_at stays at -1 until a configuration is stored. Waiting for it
        // means the configured timeouts apply to the run.
        idleUntil(() -> prefs.getLong("configuration_updated_at", -1L) != -1L);
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(3000);

        activity.findViewById(R.id.btn_diagnose_all).performClick();
        View share = activity.findViewById(R.id.share_diagnose_all_result);
        // the main clock runs with real time: the speed test's threads and pings are real
        awaitInRealTime(() -> share.findViewById(R.id.btn_diagnose_email).getVisibility() == View.VISIBLE, 90000);
        String speeds = ((SpeedTestFragment) activity.getFragment(R.id.speed_test_frame)).getDescription();
        // "N/A" would mean the speed test failed. In that case the tokens taken below would not be
        // speed figures.
        assertFalse(speeds, speeds.contains("N/A"));
        share.findViewById(R.id.btn_diagnose_email).performClick();
        long before = mailCount();
        typeAndSend("user-42", "everything");

        String html = awaitMail(before).getContent().toString();
        // The description has the form "Download 12.3 Mbps\nUpload 4.5 Mbps". Splitting it on
        // whitespace gives Download, 12.3, Mbps, Upload, 4.5, Mbps, so index 1 is the download
        // figure and index 4 is the upload figure.
        for (String filled : new String[]{"user-42", "everything", speeds.split("\\s")[1], speeds.split("\\s")[4],
                ">b8:27:eb:00:00:01<", ">neighbour", "gateway.lan", ">Current<", "127.0.0.4"}) {
            assertTrue(filled + " in " + html, html.contains(filled));
        }
    }

    @Test
    public void theFullReportNeedsEverySectionOpen() throws Exception {
        DiagnoseActivity activity = openWithUser();
        // The sections were never opened, so the full report cannot be assembled.
        activity.setBusy(false); // the end of a Diagnose All run whose sections were closed since
        View share = activity.findViewById(R.id.share_diagnose_all_result);
        idleUntil(() -> share.findViewById(R.id.btn_diagnose_email).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.btn_diagnose_email).performClick();
        long before = mailCount();
        typeAndSend("user-42", "all");
        // Running the looper lets the error snackbar post before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView snackbar = activity.findViewById(id.snackbar_text);
        assertEquals(activity.getString(R.string.error_message), snackbar.getText().toString());
        Thread.sleep(500);
        assertEquals(before, mailCount());
        // A failed full report must not leave the activity marked busy.
        assertFalse(activity.isBusy());
    }
}
