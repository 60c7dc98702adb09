/*
 * Drives the speed test section against the gateway's FTP server, waiting in real time because the
 * transfers run on real threads. The tests cover: the speeds shown and reported, the files left on
 * both sides, and the cleaner removing the local copies on pause and resume. They also cover a
 * refused login and cancelling the section in mid-run. The login test edits the server's user file
 * and writes the saved text back in finally.
 */
package com.zentebex.dignosis.speedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.settings.SettingsKeys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The speed test against the FTP server on the LAN's gateway (stubs/servers/servers/FtpStandIn),
 * whose files the tests see under target/lan/ftp.
 */
public class SpeedTestTest extends AppTestCase {

    /**
     * The server's tree holds an Upload folder for the phone's files and the Download file that
     * the phone copies.
     */
    private static final Path SERVER = Paths.get("target/lan/ftp/speed_test");

    /**
     * Opens the section once the configuration, with its 4 s test time, is in. The files of the
     * test are named by the contact number that the settings hold.
     */
    private static ActivityController<DiagnoseActivity> openSpeedTest() throws Exception {
        joinWifi();
        AppPreferences.getInstance().putString(SettingsKeys.CONTACT_NO, "03001234567");
        ActivityController<DiagnoseActivity> diagnose = Robolectric.buildActivity(DiagnoseActivity.class).setup();
        // The section starts only after the configuration is stored, so its test time applies.
        await(() -> AppPreferences.getInstance().getLong("configuration_updated_at", -1L) != -1L, 10000);
        diagnose.get().findViewById(R.id.speed_test).performClick();
        // Running the looper commits the click's fragment, so the speed test frame is filled when
        // the controller is returned.
        shadowOf(getMainLooper()).idle();
        return diagnose;
    }

    private static SpeedTestFragment runToTheEnd(DiagnoseActivity activity) throws InterruptedException {
        View email = activity.findViewById(R.id.speed_test_frame).findViewById(R.id.btn_diagnose_email);
        // The e-mail button becomes visible at the run's end, whether the run succeeded or failed.
        awaitInRealTime(() -> email.getVisibility() == View.VISIBLE, 20000);
        return (SpeedTestFragment) activity.getFragment(R.id.speed_test_frame);
    }

    private static String speedShown(DiagnoseActivity activity, int row) {
        LinearLayout rows = activity.findViewById(R.id.speed_test_container);
        // Row 0 shows the download and row 1 the upload. A row not yet added reads as "", which
        // polling tests check with isEmpty.
        return rows.getChildCount() <= row ? ""
                : ((TextView) rows.getChildAt(row).findViewById(R.id.tv_diagnose_description)).getText().toString();
    }

    @Test
    public void speedsComeFromBytesThatCrossedTheServerAndTheCleanerRemovesTheCopies() throws Exception {
        // Emptying Upload first means the files counted after the run are this run's alone.
        for (File old : SERVER.resolve("Upload").toFile().listFiles()) {
            old.delete();
        }
        ActivityController<DiagnoseActivity> diagnose = openSpeedTest();
        SpeedTestFragment section = runToTheEnd(diagnose.get());

        String download = speedShown(diagnose.get(), 0), upload = speedShown(diagnose.get(), 1);
        // The first token of each shown speed is its number, which must be positive.
        assertTrue(download, Float.parseFloat(download.split(" ")[0]) > 0);
        assertTrue(upload, Float.parseFloat(upload.split(" ")[0]) > 0);
        assertEquals("Download " + download + "\nUpload " + upload, section.getDescription());
        String message = section.buildMessage(false, false, null);
        assertTrue(message, message.contains(download) && message.contains(upload));

        // each upload thread's file on the server, each download thread's copy on the phone: the
        // server's file as far as the test read it
        File[] uploaded = SERVER.resolve("Upload").toFile().listFiles();
        assertEquals(AppConfig.THREAD_POOL_SIZE, uploaded.length);
        for (File file : uploaded) {
            assertTrue(file.length() > 0);
        }
        File local = new File(diagnose.get().getCacheDir(), AppConfig.SPEED_TEST_PATH);
        assertEquals(AppConfig.THREAD_POOL_SIZE, local.listFiles().length);
        for (File copy : local.listFiles()) {
            // Files.mismatch returns -1 for equal files, or the offset of the first difference. A
            // result equal to the copy's length means the copy is a prefix of the server's file.
            // For example, a 1000-byte copy of a larger file gives 1000.
            long mismatch = Files.mismatch(copy.toPath(), SERVER.resolve("Download/speed_test_download.dat"));
            assertTrue(copy.length() > 0 && (mismatch == -1L || mismatch == copy.length()));
        }

        // Pausing then resuming the activity runs the cleaner, which must leave the local folder
        // empty.
        diagnose.pause().resume();
        assertEquals(0, local.listFiles().length);
    }

    @Test
    public void aPasswordTheServerRefusesEndsTheTestWithoutSpeeds() throws Exception {
        Path users = Paths.get("target/lan/ftp-users.properties");
        String list = Files.readString(users);
        // Changing the app's password in the user file makes the server refuse the login for this
        // test only.
        Files.writeString(users, list.replace("=" + AppConfig.FTP_PASSWORD, "=changed"));
        try {
            ActivityController<DiagnoseActivity> diagnose = openSpeedTest();
            SpeedTestFragment section = runToTheEnd(diagnose.get());

            assertEquals("Download N/A\nUpload N/A", section.getDescription());
            // The upload row shows the not-available text rather than staying empty.
            assertEquals(AppConfig.NOT_AVAILABLE, speedShown(diagnose.get(), 1));
        } finally {
            Files.writeString(users, list);
        }
    }

    @Test
    public void closingTheSectionMidRunCancelsTheTaskAndStopsItsThreads() throws Exception {
        ActivityController<DiagnoseActivity> diagnose = openSpeedTest();
        // The upload row appears once the download has finished, so the cancel below lands during
        // the upload.
        awaitInRealTime(() -> !speedShown(diagnose.get(), 1).isEmpty(), 20000);
        SpeedTestFragment section = (SpeedTestFragment) diagnose.get().getFragment(R.id.speed_test_frame);

        // Clicking the section's header again closes it.
        diagnose.get().findViewById(R.id.speed_test).performClick();
        awaitInRealTime(() -> ShadowLog.getLogsForTag("SpeedTestFragment").stream()
                .anyMatch(log -> log.msg.equals("Upload test cancelled")), 2000);
        // The scan passes only when no live thread has an FtpTransferThread frame anywhere in its
        // stack.
        awaitInRealTime(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(FtpTransferThread.class.getName())), 2000);
        String description = section.getDescription(); // the download's result, none for the upload
        assertTrue(description, !description.startsWith("Download N/A") && description.endsWith("\nUpload N/A"));
    }
}
