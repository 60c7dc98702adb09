/*
 * Checks that a finished data usage section posts a notification only when the main screen is
 * paused. The same DiagnoseActivity runs the section twice through runDataUsage, first in the
 * foreground and then paused. The Robolectric notification shadow is read after each run. The
 * first run must leave it empty, so the single notification counted later can only come from the
 * paused run.
 */
package com.zentebex.dignosis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.zentebex.dignosis.datausage.DataUsageFragment;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/**
 * Data usage is the section that finishes without talking to a server: it only samples the
 * device's byte counters. With no network its start-up check sends nothing either.
 */
public class SectionNotificationTest extends AppTestCase {

    /**
     * Places a data usage section on the main screen, starts it and lets it run to its end;
     * returns its e-mail button, which the end shows.
     */
    private static View runDataUsage(ActivityController<DiagnoseActivity> diagnose, boolean pauseApp) {
        DataUsageFragment section = new DataUsageFragment();
        diagnose.get().replaceFragment(section, R.id.data_usage_frame);
        // Idling lets the fragment transaction commit and the section's view be created before
        // resetDiagnose starts it.
        shadowOf(getMainLooper()).idle();
        section.resetDiagnose();
        // Pausing before the clock moves makes the section reach its end while the activity is in
        // the background.
        if (pauseApp) {
            diagnose.pause();
        }
        // Thirty simulated seconds of main-looper time let every scheduled sampling step of the
        // run fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        return section.getView().findViewById(R.id.btn_diagnose_email);
    }

    @Test
    public void sectionFinishingInBackgroundNotifiesAndInForegroundDoesNot() {
        // Nonzero byte counters give the section readable traffic stats rather than the
        // unsupported path.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ActivityController<DiagnoseActivity> diagnose = Robolectric.buildActivity(DiagnoseActivity.class).setup();
        // Both system-service shadows are set up before either run starts, so both runs see the
        // same network state.
        shadowOf((ConnectivityManager) diagnose.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        shadowOf((WifiManager) diagnose.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(new DhcpInfo());
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) diagnose.get().getSystemService(Context.NOTIFICATION_SERVICE));

        View emailButton = runDataUsage(diagnose, false);
        assertEquals(View.VISIBLE, emailButton.getVisibility()); // it finished
        assertEquals(0, notifications.size());

        runDataUsage(diagnose, true);
        // The second run adds exactly one notification, and its text is the section title from
        // resources followed by " finished".
        assertEquals(1, notifications.size());
        assertEquals(diagnose.get().getString(R.string.data_usage) + " finished",
                shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString());
    }
}
