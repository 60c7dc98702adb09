/*
 * Shared base for the Robolectric tests. It fakes a connected Wi-Fi link from the host's real
 * wlan0 interface through Robolectric shadows and offers loops that run the main looper until a
 * condition holds. It also resets the AppPreferences singleton after each test. joinWifi packs its
 * DhcpInfo addresses with toInt's byte order and uses formatMac for the MAC text that the shadowed
 * WifiInfo reports.
 */
package com.zentebex.dignosis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zentebex.dignosis.settings.AppPreferences;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.function.BooleanSupplier;

/**
 * Base of the Robolectric tests, which run inside stubs/lan.sh. Each test gets a new DiagnosisApp,
 * whose onCreate initializes AppPreferences once, so the singleton is cleared after every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The LAN's gateway, the other host (stubs/lan.sh).
     */
    protected static final String GATEWAY = "10.77.0.1";

    /**
     * Gives the device the Wi-Fi connection that the LAN gives the phone: wlan0's address and
     * MAC, the gateway, the subnet's mask.
     */
    protected static WifiManager joinWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the connectivity service report an active, connected Wi-Fi network before the
        // Wi-Fi details are set.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getByName gives null when the host has no wlan0, and get() throws when wlan0 has no IPv4
        // address, so the tests need that interface.
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        InterfaceAddress address = wlan.getInterfaceAddresses().stream()
                .filter(a -> a.getAddress() instanceof Inet4Address).findFirst().get();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = toInt(address.getAddress().getAddress());
        dhcp.gateway = toInt(Inet4Address.getByName(GATEWAY).getAddress());
        // The mask comes from the prefix length: a prefix of 24 gives -1 << 8, the bytes ff ff ff
        // 00, which toInt packs the same way as the addresses.
        dhcp.netmask = toInt(ByteBuffer.allocate(4).putInt(-1 << (32 - address.getNetworkPrefixLength())).array());
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The WifiInfo carries the interface's address and MAC, plus a fixed SSID and BSSID and a
        // signal of -50 dBm.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address.getAddress());
        shadowOf(info).setMacAddress(formatMac(wlan.getHardwareAddress()));
        shadowOf(info).setSSID("lan");
        shadowOf(info).setBSSID("b8:27:eb:00:00:01");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    /**
     * An address as DhcpInfo holds it: the first octet in the lowest byte.
     */
    protected static int toInt(byte[] address) {
        // Masking with 0xFF stops sign extension of bytes above 127; for example, the bytes 1, 2,
        // 3, 4 give 0x04030201.
        return (address[0] & 0xFF) | (address[1] & 0xFF) << 8 | (address[2] & 0xFF) << 16 | (address[3] & 0xFF) << 24;
    }

    protected static String formatMac(byte[] mac) {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) {
            // %02x prints a negative byte as its unsigned two-digit value, so the byte 0xB8 gives
            // b8. The pairs are joined by colons.
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return text.toString();
    }

    /**
     * Runs the main looper until the condition holds: background tasks post their results to it.
     */
    protected static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Polls about every 20 ms: idle runs everything already posted to the main looper, then
        // the condition is checked. The test fails once the time is up.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Runs the main looper with its clock keeping up with real time until the condition holds:
     * for sections whose threads, transfers and pings are real while their timers are the looper's.
     */
    protected static void awaitInRealTime(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // idleFor also advances the looper's clock by 20 ms per poll, about as much as the real
        // sleep, so delayed posts come due close to their real times.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /**
     * Runs the main looper until an activity is started, and returns that start.
     */
    protected static Intent awaitStartedActivity(long timeoutMillis) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it read. getNextStartedActivity
        // removes the start it returns, so the same start is not seen twice.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    @After
    public void clearPreferences() throws Exception {
        // Resets the private static field through reflection, so the next test's DiagnosisApp
        // creates AppPreferences again instead of reusing this test's values.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
