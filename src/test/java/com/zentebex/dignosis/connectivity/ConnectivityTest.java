/*
 * Runs the verify connectivity section and DiagnoseActivity's connection checks against the stub
 * backend and the simulated LAN reached through joinWifi. Tests read results from views, from the
 * fragment's diagnose item and from AppPreferences. They poll with await where the work finishes
 * off the main thread. One test moves the stub's customer file aside, and it undoes the move in
 * finally, since the file is shared with every other test.
 */
package com.zentebex.dignosis.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.util.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class ConnectivityTest extends AppTestCase {

    /**
     * Builds the main screen and clicks the card; idling commits the fragment so its views can be
     * found.
     */
    private DiagnoseActivity openVerifyConnectivity() {
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        activity.findViewById(R.id.verify_connectivity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void verifyConnectivityShowsLocalIpAndTheWanIpTheBackendSees() throws Exception {
        // The local IP is the DHCP address of the object joinWifi returns, converted from its int
        // form to dotted text.
        String localIp = NetworkUtils.intToIpString(joinWifi().getDhcpInfo().ipAddress);
        DiagnoseActivity activity = openVerifyConnectivity();
        TextView wanIp = activity.findViewById(R.id.tv_diagnose_description);
        // The WAN IP text starts empty and is filled when the backend answers, so a positive
        // length signals the reply.
        await(() -> wanIp.getText().length() > 0, 10000);

        // the backend answers with the address it was called from: the phone's, on the LAN
        assertEquals(localIp, wanIp.getText().toString());
        assertEquals(localIp, ((TextView) activity.findViewById(R.id.tv_local_ip)).getText().toString());
        ConnectivityFragment fragment = (ConnectivityFragment) activity.getFragment(R.id.verify_connectivity_frame);
        // getDiagnoseItem gives the section's result. Its WAN IP must match what the view shows,
        // and its gateway and BSSID must be those of the simulated Wi-Fi.
        ConnectivityData report = (ConnectivityData) fragment.getDiagnoseItem();
        assertEquals(localIp, report.getWanIp());
        assertEquals(GATEWAY, report.getGateway());
        assertEquals("b8:27:eb:00:00:01", report.getBssid());
    }

    @Test
    public void withoutTheCustomerListTheBackendFailsAndTheCallPanelShows() throws Exception {
        Path customers = Paths.get("target/lan/customers");
        Path aside = Paths.get("target/lan/customers.aside");
        // Moving rather than deleting lets finally put the file back even when an assertion fails.
        Files.move(customers, aside);
        try {
            joinWifi();
            DiagnoseActivity activity = openVerifyConnectivity();
            View panel = activity.findViewById(R.id.verify_connectivity_frame).findViewById(R.id.no_connectivity_view);
            // The no-connectivity panel inside this section's own frame becomes visible once the
            // backend call fails.
            await(() -> panel.getVisibility() == View.VISIBLE, 10000);

            TextView status = panel.findViewById(R.id.tv_connectivity_status);
            assertEquals(activity.getString(R.string.call_zentebex), status.getText().toString());
        } finally {
            Files.move(aside, customers);
        }
    }

    @Test
    public void aProviderUserConfirmedOnWifiIsOfferedTheReportNotTheSalesLead() throws Exception {
        joinWifi(); // the phone's address is on the customer list
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        View panel = activity.findViewById(R.id.share_diagnose_all_result).findViewById(R.id.no_connectivity_view);
        // checkInternetConnection(true) is called directly; the panel checked is the one in the
        // share-result area, not one inside a section.
        activity.checkInternetConnection(true);
        await(() -> panel.getVisibility() == View.VISIBLE, 10000);

        assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_diagnose_email).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.btn_no_connectivity_email).getVisibility());
    }

    @Test
    public void diagnoseAllEndingOfflineOffersTheDialer() throws Exception {
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        // A null active network makes the device look offline before Diagnose All is ended with
        // setBusy(false).
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.setBusy(false);
        View call = activity.findViewById(R.id.share_diagnose_all_result).findViewById(R.id.btn_no_connectivity_call);
        assertEquals(View.VISIBLE, call.getVisibility());

        // Earlier starts are cleared so that getNextStartedActivity returns the intent from this
        // click.
        shadowOf(activity).clearNextStartedActivities();
        call.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void configurationIsFetchedAndStored() throws Exception {
        joinWifi();
        Robolectric.buildActivity(DiagnoseActivity.class).setup();
        AppPreferences prefs = AppPreferences.getInstance();
        // The timestamp reads -1 until a configuration has been stored, so a change to it marks
        // the end of the fetch.
        await(() -> prefs.getLong("configuration_updated_at", -1L) != -1L, 10000);

        // stubs/backend/confs.json, as ResponseParser stores it
        assertEquals(4L, prefs.getLong("speed_test_timeout_individual", 0));
        assertEquals(2L, prefs.getLong("device_usage_timeout_auto", 0));
        assertEquals(8, prefs.getInt("network_response_max_ttl", 0));
        assertEquals(3000L, prefs.getLong("network_response_timeout_individual", 0));
        assertEquals(32, prefs.getInt("packet_size_min", 0));
        assertEquals(1024, prefs.getInt("packet_size_max", 0));
        assertEquals(200, prefs.getInt("iteration_interval_default", 0));
        assertEquals(6000L, prefs.getLong("hop_discovery_custom", 0));
    }

    @Test
    public void configurationIsFetchedAgainOnlyAfterSevenDays() throws Exception {
        joinWifi();
        AppPreferences prefs = AppPreferences.getInstance();
        // Six days is inside the seven-day window, so building the activity shows no dialog.
        long sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6);
        prefs.putLong("configuration_updated_at", sixDaysAgo);
        Robolectric.buildActivity(DiagnoseActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the timestamp one more day back, to seven days, crosses the window: a dialog
        // shows, and the timestamp is later renewed past sixDaysAgo.
        prefs.putLong("configuration_updated_at", sixDaysAgo - TimeUnit.DAYS.toMillis(1));
        Robolectric.buildActivity(DiagnoseActivity.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog());
        await(() -> prefs.getLong("configuration_updated_at", 0) > sixDaysAgo, 10000);
    }
}
