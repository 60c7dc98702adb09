/*
 * Drives the Wi-Fi inspector section with a scripted scan around the connected AP under
 * Robolectric. It checks the rows shown, the gateway MAC read from the host's neighbour table, the
 * overlap count and the recommended channels. It also checks the networks around with their
 * vendors, the description and the report. Other tests cover the Diagnose All hand-off, the
 * permission and location prompts, a missing BSSID, and NetworkUtils and PermissionUtils called
 * directly.
 */
package com.zentebex.dignosis.wifi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.activeusers.ActiveUsersFragment;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.PermissionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class WifiInspectorTest extends AppTestCase {

    /**
     * Sets channelWidth directly: 0 is 20 MHz and 1 is 40 MHz in ScanResult's constants.
     */
    private static ScanResult ap(String ssid, String bssid, int frequency, int level, int width) {
        ScanResult result = ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", level, frequency);
        result.channelWidth = width;
        return result;
    }

    /**
     * The device's scan: the connected AP (joinWifi's BSSID) on channel 6, others on 1, 3, 149 and
     * 153 (40 MHz), in the order the section's receiver sorts them, whenever that sort runs.
     */
    private static void joinWifiAmongNeighbours() throws Exception {
        // Location permission is granted first, so the section may read the scan results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // 2437 MHz is channel 6, 2422 is channel 3 and 2412 is channel 1. 5745 and 5765 MHz are
        // channels 149 and 153.
        shadowOf(joinWifi()).setScanResults(new ArrayList<>(Arrays.asList(
                ap("office", "00:17:f2:00:00:05", 5765, -80, 1),
                ap("lan-5g", "00:0f:b5:00:00:02", 5745, -70, 1),
                ap("lan", "b8:27:eb:00:00:01", 2437, -50, 0),
                ap("cafe", "dc:a6:32:00:00:03", 2422, -75, 0),
                ap("neighbour", "50:c7:bf:00:00:04", 2412, -60, 0))));
    }

    private static DiagnoseActivity openWifiInspector() {
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        activity.findViewById(R.id.wifi_inspector).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> rows(ViewGroup container) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            TextView header = row.findViewById(R.id.tv_diagnose_header);
            // A row without a diagnose header is a list heading and is recorded by its own text.
            // Info rows become "header|description", with the header trimmed.
            rows.add(header == null ? ((TextView) row.findViewById(R.id.tv_available_header)).getText().toString()
                    : header.getText().toString().trim() + "|" + ((TextView) row.findViewById(R.id.tv_diagnose_description)).getText());
        }
        return rows;
    }

    /**
     * The gateway's MAC in the phone's neighbour table, asked through netlink.
     */
    private static String gatewayMac() throws Exception {
        Process ip = new ProcessBuilder("ip", "neigh", "show", GATEWAY).start();
        // The (?s) flag lets .* cross line breaks, so the whole output collapses to the token
        // after "lladdr". If no "lladdr" appears, replaceAll returns the output unchanged.
        return new String(ip.getInputStream().readAllBytes()).replaceAll("(?s).*lladdr (\\S+).*", "$1");
    }

    @Test
    public void showsTheConnectedNetworkAndTheNetworksAround() throws Exception {
        joinWifiAmongNeighbours();
        DiagnoseActivity activity = openWifiInspector();
        ViewGroup container = activity.findViewById(R.id.wifi_inspector_test_container);
        // Rows are added after the scan is handled, so the test waits for the first one.
        await(() -> container.getChildCount() > 0, 10000);

        List<String> rows = rows(container);
        String mac = gatewayMac();
        // the gateway's MAC is not the BSSID: an access point; channel 6 overlaps 4..8, so the AP
        // itself and the one on 3; 11 is free on 2.4 GHz, 157 the first free after 149 and 153
        assertEquals(Arrays.asList("SSID|\"lan\" (Access Point)", "BSSID|b8:27:eb:00:00:01", "SSID Channel|6",
                "Default Gateway|" + GATEWAY), rows.subList(0, 4));
        // Row 4 is left unchecked.
        assertEquals("Default Gateway MAC|" + mac, rows.get(5));
        assertEquals(Arrays.asList("Signal Strength|99%", "Overlapping AP(s)|2", "2.4Ghz Channel|11", "5Ghz Channel|157"),
                rows.subList(9, 13));
        // the networks around, the connected one left out, with their vendors from vendors.db
        assertEquals("[SSID|office 5GHZ, Vendor|Apple, Inc., SSID|lan-5g 5GHZ, Vendor|NETGEAR, SSID|cafe , "
                + "Vendor|Raspberry Pi Trading Ltd, SSID|neighbour , Vendor|TP-LINK TECHNOLOGIES CO.,LTD.]",
                rows.stream().skip(17).filter(r -> r.matches("(SSID|Vendor)\\|.*")).collect(Collectors.toList()).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_inspector_frame).findViewById(R.id.btn_diagnose_email).getVisibility());

        WifiInspectorFragment fragment = (WifiInspectorFragment) activity.getFragment(R.id.wifi_inspector_frame);
        assertTrue(fragment.getDescription().endsWith("SSID Channel:6\nSignalStrength:99%\nOverlappingAPs:2\nDG MAC:" + mac
                + "\nPreferredChannelOn2.4Ghz:11\nPreferredChannelOn5Ghz:157\n"));
        // the report's table lists the connected AP as well
        String message = fragment.buildMessage(false, false, null);
        // The report's table includes the connected AP, so the gateway MAC and the vendor of the
        // connected AP's BSSID both appear.
        assertTrue(message.contains(">" + mac + "<") && message.contains(">Raspberry Pi Foundation<"));
    }

    @Test
    public void inDiagnoseAllItHandsOnToActiveUsers() throws Exception {
        joinWifiAmongNeighbours();
        DiagnoseActivity activity = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        // Diagnose All runs, and the speed test hands on to this section
        activity.setBusy(true);
        activity.attachFragment(R.id.wifi_inspector_frame, new WifiInspectorFragment());
        // The hand-off shows as an ActiveUsersFragment attached to its frame.
        await(() -> activity.getFragment(R.id.active_users_frame) instanceof ActiveUsersFragment, 10000);

        ViewGroup container = activity.findViewById(R.id.wifi_inspector_test_container);
        assertEquals("SSID|\"lan\" (Access Point)", rows(container).get(0));
    }

    @Test
    public void withoutLocationPermissionItAsksAndWithLocationOffItOffersTheSettings() throws Exception {
        joinWifi();
        Application app = RuntimeEnvironment.getApplication();
        // With the GPS provider off, location counts as disabled once permission is granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DiagnoseActivity activity = openWifiInspector();
        WifiInspectorFragment fragment = (WifiInspectorFragment) activity.getFragment(R.id.wifi_inspector_frame);

        // Robolectric records the permission request as an activity started for a result, with the
        // permission names as an extra.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, permissions);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is scanned while permission is missing.
        assertNull(fragment.getScanResultList());

        // the user allows it; location is off, so the section asks to turn it on and scans nothing
        shadowOf(app).grantPermissions(permissions);
        // The grant is delivered the way the system returns a permission request's result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.ask_location), message.getText().toString());
        assertNull(fragment.getScanResultList());
    }

    @Test
    public void withoutAnAssociatedAccessPointItStillShowsTheNetwork() throws Exception {
        joinWifiAmongNeighbours();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A null BSSID stands for a connection with no associated access point.
        shadowOf(wifi.getConnectionInfo()).setBSSID(null);
        DiagnoseActivity activity = openWifiInspector();
        ViewGroup container = activity.findViewById(R.id.wifi_inspector_test_container);
        await(() -> container.getChildCount() > 0, 10000);

        // Without a BSSID the SSID row carries no "(Access Point)" suffix, and the BSSID row is
        // empty.
        assertEquals(Arrays.asList("SSID|\"lan\"", "BSSID|"), rows(container).subList(0, 2));
    }

    @Test
    public void theLeastUsedOfChannelsOneSixAndElevenIsRecommended() {
        // channel 1 is free
        assertEquals(Arrays.asList(1), NetworkUtils.recommendChannels(Arrays.asList(
                ap("a", "00:00:00:00:00:06", 2437, -50, 0), ap("b", "00:00:00:00:00:0b", 2462, -50, 0))));
        // one AP on each: all three tie
        assertEquals(Arrays.asList(1, 6, 11), NetworkUtils.recommendChannels(Arrays.asList(ap("c", "00:00:00:00:00:01", 2412, -50, 0),
                ap("a", "00:00:00:00:00:06", 2437, -50, 0), ap("b", "00:00:00:00:00:0b", 2462, -50, 0))));
    }

    @Test
    public void aLocationPermissionRequestCarriesTheCallersCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the permission the call requests it and returns false. The request carries the
        // caller's code, 7, unchanged.
        assertFalse(PermissionUtils.checkAndRequestLocationPermission(activity, null, null, 7));
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
