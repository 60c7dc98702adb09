package vendor.lan.discovery;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Stand-in for the LAN device-discovery library that ActiveUsersFragment uses on Android Q and
 * later; the app ships it obfuscated, and no registry here serves it. Written from that caller:
 * getInstance() gives the one instance, setListener(listener) sets the listener, start(timeoutMillis)
 * probes the phone's IPv4 subnet in the background and reports each device that answers
 * (onDeviceFound) and, at the end, the whole list (onFinished); stop() stops a run. The listener
 * is called on background threads.
 */
public class LanDiscovery {

    /**
     * Receives what start finds.
     */
    public interface Listener {

        /**
         * Every device found, in address order, once the run has ended.
         */
        void onFinished(ArrayList<Device> devices);

        /**
         * One device, as soon as it has answered.
         */
        void onDeviceFound(Device device);
    }

    private static final String TAG = "LanDiscovery";
    /**
     * Wider subnets are cut to the /24 around the phone's own address.
     */
    private static final int MIN_PREFIX_LENGTH = 24;
    private static final int THREADS = 64;
    private static final int PROBE_TIMEOUT_MILLIS = 1000;

    private static LanDiscovery instance = null;

    private Listener listener = null;
    /**
     * The probes of the current run; null when no run is active.
     */
    private ExecutorService pool = null;

    public static synchronized LanDiscovery getInstance() {
        if (instance == null) {
            instance = new LanDiscovery();
        }
        return instance;
    }

    public LanDiscovery setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts a run in the background, stopping any earlier one. The run ends when every address
     * has been probed or timeoutMillis has passed, whichever comes first.
     */
    public synchronized void start(final int timeoutMillis) {
        stop();
        final ExecutorService probes = Executors.newFixedThreadPool(THREADS);
        final Listener target = listener;
        pool = probes;
        new Thread(new Runnable() {
            @Override
            public void run() {
                discover(probes, target, timeoutMillis);
            }
        }, TAG).start();
    }

    /**
     * Stops the current run; a stopped run reports no list.
     */
    public synchronized void stop() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    private void discover(ExecutorService probes, final Listener target, int timeoutMillis) {
        InterfaceAddress local = findLocalAddress();
        int hostCount = 0;
        int firstHost = 0;
        if (local != null) {
            int prefixLength = Math.max(local.getNetworkPrefixLength(), MIN_PREFIX_LENGTH);
            int mask = -1 << (32 - prefixLength);
            // Neither the network address nor the broadcast address is probed.
            firstHost = (toInt(local.getAddress().getAddress()) & mask) + 1;
            hostCount = Math.max(~mask - 1, 0);
            Log.i(TAG, "probing " + hostCount + " addresses around " + local.getAddress().getHostAddress());
        } else {
            Log.w(TAG, "no IPv4 network to probe");
        }

        final AtomicReferenceArray<Device> found = new AtomicReferenceArray<>(hostCount);
        final int probeTimeout = Math.min(PROBE_TIMEOUT_MILLIS, timeoutMillis);
        for (int index = 0; index < hostCount; index++) {
            final int slot = index;
            final int address = firstHost + index;
            try {
                probes.execute(new Runnable() {
                    @Override
                    public void run() {
                        Device device = probe(address, probeTimeout);
                        if (device != null) {
                            found.set(slot, device);
                            if (target != null) {
                                target.onDeviceFound(device);
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // stop() stopped the run while the probes were being queued.
                return;
            }
        }
        probes.shutdown();
        try {
            if (!probes.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                probes.shutdownNow();
            }
        } catch (InterruptedException e) {
            probes.shutdownNow();
        }

        synchronized (this) {
            // Stopped by stop(), or replaced by a newer run.
            if (pool != probes) {
                return;
            }
            pool = null;
        }

        ArrayList<Device> devices = new ArrayList<>();
        for (int index = 0; index < found.length(); index++) {
            if (found.get(index) != null) {
                devices.add(found.get(index));
            }
        }
        Log.i(TAG, devices.size() + " devices found");
        if (target != null) {
            target.onFinished(devices);
        }
    }

    /**
     * The first IPv4 address of an interface that is up and is neither loopback nor
     * point-to-point (mobile data, VPN); null when there is none.
     */
    private static InterfaceAddress findLocalAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp() || networkInterface.isPointToPoint()) {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            Log.w(TAG, e.toString());
        }
        return null;
    }

    /**
     * A device for the address if it answers within timeoutMillis, otherwise null.
     */
    private static Device probe(int address, int timeoutMillis) {
        try {
            InetAddress host = InetAddress.getByAddress(toBytes(address));
            if (!host.isReachable(timeoutMillis)) {
                return null;
            }
            Device device = new Device();
            device.ipAddress = host.getHostAddress();
            // Without a reverse entry the lookup gives back the address itself.
            String name = host.getCanonicalHostName();
            device.hostName = name.equals(device.ipAddress) ? "" : name;
            device.macAddress = readMacAddress(device.ipAddress);
            return device;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The MAC address the kernel's neighbour table holds for ipAddress; empty when it has none.
     * Lines read "IP address, HW type, Flags, HW address, Mask, Device".
     */
    private static String readMacAddress(String ipAddress) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && columns[0].equals(ipAddress)
                        && !columns[3].equals("00:00:00:00:00:00")) {
                    return columns[3];
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e.toString());
        }
        return "";
    }

    private static int toInt(byte[] address) {
        return ((address[0] & 0xFF) << 24) | ((address[1] & 0xFF) << 16)
                | ((address[2] & 0xFF) << 8) | (address[3] & 0xFF);
    }

    private static byte[] toBytes(int address) {
        return new byte[]{(byte) (address >>> 24), (byte) (address >>> 16),
                (byte) (address >>> 8), (byte) address};
    }
}
