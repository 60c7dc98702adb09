/*
 * Exercises the active users section against the simulated LAN that the inherited joinWifi
 * connects to. It covers discovery through the discoverer at the default SDK, the subnet scan
 * taken when Build.VERSION.SDK_INT is forced to P, how the adapter announces and sorts new hosts,
 * and how a recycled row shows the vendor. Most tests open the section by clicking its card on
 * DiagnoseActivity, then poll the RecyclerView's children with row until the gateway appears,
 * since the search finishes off the main thread. Tests that change SDK_INT put it back in finally,
 * because it is a static field every later test reads.
 */
package com.zentebex.dignosis.activeusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.ListItem;
import com.zentebex.dignosis.datausage.DataUsageFragment;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.scan.engine.ScannedHost;
import com.zentebex.dignosis.scan.engine.SubnetScanTask;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.ui.adapter.BaseViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActiveUsersTest extends AppTestCase {

    /**
     * The gateway's MAC, set by stubs/lan.sh; its prefix is Raspberry Pi's in vendors.db.
     */
    private static final String GATEWAY_MAC = "b8:27:eb:00:77:01";

    /**
     * Clicking the card and idling the main looper commits the fragment transaction, so
     * getFragment finds the section in its frame.
     */
    private static ActiveUsersFragment openActiveUsers(DiagnoseActivity activity) {
        activity.findViewById(R.id.active_users).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ActiveUsersFragment) activity.getFragment(R.id.active_users_frame);
    }

    /**
     * The shown text of the list row whose IP is ip: IP, name, MAC, vendor; null while none is shown.
     */
    private static String row(RecyclerView list, String ip) {
        // Only rows laid out at this moment are children, so a host scrolled off screen reads as
        // not shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.tv_ip_address).equals(ip)) {
                return ip + "|" + text(row, R.id.tv_device_name) + "|" + text(row, R.id.tv_mac_address)
                        + "|" + text(row, R.id.tv_vendor);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A host with only its IP assigned, as a scan might first report it.
     */
    private static ScannedHost host(String ip) {
        ScannedHost host = new ScannedHost();
        host.ipAddress = ip;
        return host;
    }

    @Test
    public void discoveryListsTheGatewayByNameAndMacAndHandsOnToDataUsage() throws Exception {
        joinWifi();
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        ActiveUsersFragment fragment = openActiveUsers(activity);
        // With the busy flag set, the test expects the finished section to place DataUsageFragment
        // in its frame.
        activity.setBusy(true); // a Diagnose All run
        RecyclerView list = fragment.getRecyclerView();
        await(() -> row(list, GATEWAY) != null, 10000);

        // named by the hosts setting, MAC from the neighbour table, vendor from the MAC's prefix
        assertEquals(GATEWAY + "|gateway.lan|" + GATEWAY_MAC + "|Raspberry Pi Foundation", row(list, GATEWAY));
        // The report must contain the gateway's IP, MAC and name; the report itself is passed as
        // the assertion message, so a failure prints it.
        String report = fragment.buildMessage(false, false, null);
        assertTrue(report, report.contains(GATEWAY) && report.contains(GATEWAY_MAC) && report.contains("gateway.lan"));
        assertTrue(activity.getFragment(R.id.data_usage_frame) instanceof DataUsageFragment);

        // opened again and left while its discovery runs: leaving stops it
        activity.attachFragment(R.id.active_users_frame, null);
        activity.attachFragment(R.id.active_users_frame, new ActiveUsersFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // The discoverer is read by reflection from a private field; a non-null pool shows its
        // discovery is still under way when the section is left.
        Object discoverer = ReflectionHelpers.getField(activity.getFragment(R.id.active_users_frame), "discoverer");
        assertNotNull(ReflectionHelpers.getField(discoverer, "pool"));
        activity.attachFragment(R.id.active_users_frame, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The same discoverer object, held from before the detach, must have its pool cleared to
        // null once the fragment is removed and the looper idles.
        assertNull(ReflectionHelpers.getField(discoverer, "pool"));
    }

    @Test
    public void belowQTheScanListsTheNeighbourWithItsVendorAndLeavingCancelsIt() throws Exception {
        // The real SDK level is saved so finally can restore it; forcing P sends the section down
        // its pre-Q scan.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            // A current timestamp keeps the seven-day configuration fetch seen in ConnectivityTest
            // from starting, so the values stored here are not overwritten by a fetch.
            prefs.putLong("configuration_updated_at", System.currentTimeMillis());
            prefs.putLong("active_users_timeout_individual", 15); // still scanning when left
            joinWifi();
            DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
            ActiveUsersFragment fragment = openActiveUsers(activity);
            RecyclerView list = fragment.getRecyclerView();
            TextView count = fragment.getView().findViewById(R.id.tv_hosts);
            await(() -> row(list, GATEWAY) != null && count.getText().toString().equals("Connected Devices 2"), 10000);

            assertEquals(GATEWAY + "|gateway.lan|" + GATEWAY_MAC + "|Raspberry Pi Foundation", row(list, GATEWAY));
            // the swept range is the /29 of the DHCP netmask
            assertEquals("10.77.0.1", prefs.getString("ip_start", null));
            assertEquals("10.77.0.6", prefs.getString("ip_end", null));
            // the opening starts one scan
            assertEquals(1, ShadowLog.getLogsForTag(SubnetScanTask.class.getName()).stream()
                    .filter(log -> log.msg.startsWith("firstIp")).count());

            // The task is taken from the private field before the click, so the assertion checks
            // this very scan.
            AsyncTask<?, ?, ?> scan = ReflectionHelpers.getField(fragment, "activeUsersTask");
            // A second click on the card leaves the section, and that must cancel the scan.
            activity.findViewById(R.id.active_users).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(scan.isCancelled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void belowQOnlyANewHostIsAnnouncedAndABatchShowsEachRowsHost() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            joinWifi();
            DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
            ActiveUsersFragment fragment = openActiveUsers(activity);
            RecyclerView list = fragment.getRecyclerView();
            await(() -> row(list, GATEWAY) != null, 10000);
            HostListAdapter adapter = (HostListAdapter) list.getAdapter();
            List<Integer> inserted = new ArrayList<>();
            // The observer records the start of each insertion notified from here on, so only the
            // two onHostUpdated calls below are counted.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int start, int count) {
                    inserted.add(start);
                }
            });
            int size = adapter.getItemCount();
            fragment.onHostUpdated(host(GATEWAY)); // found again, e.g. in the ARP table
            fragment.onHostUpdated(host("10.77.0.5"));
            assertEquals(Arrays.asList(size), inserted);
            // Idling lets the RecyclerView lay out the changed rows before the batch arrives.
            shadowOf(Looper.getMainLooper()).idle();

            // sorted in before 10.77.0.5, which moves down
            fragment.onHostsUpdated(new ScannedHost[]{host("10.77.0.4"), host("10.77.0.3")});
            shadowOf(Looper.getMainLooper()).idle();
            // Each visible child must show the IP of the item at its adapter position, so a row
            // moved by the sorted batch but not rebound fails here.
            for (int i = 0; i < list.getChildCount(); i++) {
                ScannedHost shown = (ScannedHost) adapter.getItem(list.getChildAdapterPosition(list.getChildAt(i)));
                assertEquals(shown.ipAddress, text(list.getChildAt(i), R.id.tv_ip_address));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aRowThatShowedAHostWithoutMacShowsTheVendorOfAHostWithOne() {
        // This test builds the adapter directly, with no activity: the first item has no MAC, and
        // the second has both a MAC and a vendor.
        ScannedHost withMac = host(GATEWAY);
        withMac.macAddress = GATEWAY_MAC;
        withMac.vendor = "Raspberry Pi Foundation";
        HostListAdapter adapter = new HostListAdapter(Arrays.<ListItem>asList(host("10.77.0.3"), withMac), null);
        // One holder is created and bound twice, to position 0 and then 1, as RecyclerView does
        // when it reuses a row. Whatever the first bind set, the vendor view must end visible.
        BaseViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // the row recycled
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_vendor).getVisibility());
    }
}
