package vendor.lan.discovery;

/**
 * Stand-in for the device class of the LAN device-discovery library (see LanDiscovery). One device
 * found on the phone's subnet.
 */
public class Device {

    /**
     * IPv4 address, e.g. "192.168.1.20".
     */
    public String ipAddress;

    /**
     * Host name from a reverse lookup; empty when the address has none.
     */
    public String hostName;

    /**
     * MAC address from the neighbour table, e.g. "aa:bb:cc:dd:ee:ff"; empty when it has no entry.
     */
    public String macAddress;
}
