/*
 * Holds what is known about one discovered host. The IP address and hostname come from the given
 * address, while macAddress and responseTime start unset and are filled in later by callers.
 */
package app.device;

import java.net.InetAddress;

public class Device {
    public String ipAddress;
    public String macAddress;
    public String hostname;

    public float responseTime = 0;

    public Device(InetAddress address) {
        this.ipAddress = address.getHostAddress();
        // getCanonicalHostName may do a reverse DNS lookup, so building a Device can block. If the
        // lookup fails, it falls back to the textual IP.
        this.hostname = address.getCanonicalHostName();
    }

    @Override
    public String toString() {
        return "Device{" +
                "ip='" + ipAddress + '\'' +
                ", hostname='" + hostname + '\'' +
                ", mac='" + macAddress + '\'' +
                ", time=" + responseTime +
                '}';
    }
}
