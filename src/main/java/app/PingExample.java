/*
 * Pings each of three IPv4 addresses through three PingUtils methods in turn, printing the device
 * and one aligned line per method. It then probes a UDP port bound on loopback whose socket never
 * reads. Everything runs one step after another on the main thread.
 */
package app;

import java.net.DatagramSocket;
import java.net.InetAddress;

import app.device.Device;
import app.ping.PingOptions;
import app.ping.PingResult;
import app.ping.PingUtils;
import app.probe.UdpProbe;

/**
 * Example of the ping library: pings this machine, the LAN's gateway and an address no host
 * holds, and probes a UDP port that is listened on but never answered (README: run in stubs/lan.sh).
 */
public class PingExample {

    public static void main(String[] args) throws Exception {
        PingOptions options = new PingOptions();
        for (String ip : new String[]{"127.0.0.1", "10.77.0.1", "10.77.0.5"}) {
            InetAddress address = InetAddress.getByName(ip);
            System.out.println(new Device(address));
            print("isReachable", PingUtils.ping(address, options));
            print("system ping", PingUtils.pingExternal(address, options));
            print("safely", PingUtils.pingSafely(address, options));
        }
        InetAddress self = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, and try-with-resources closes the socket after
        // the probe, so the port is held only while the probe runs.
        try (DatagramSocket silent = new DatagramSocket(0, self)) {
            System.out.println("UDP port " + silent.getLocalPort() + " open or filtered: "
                    + UdpProbe.probeUdp(self, silent.getLocalPort(), 500));
        }
    }

    private static void print(String how, PingResult result) {
        System.out.printf("  %-12s reachable=%b time=%.3f ms error=%s%n", how, result.isReachable(), result.getTimeTaken(), result.getError());
    }
}
