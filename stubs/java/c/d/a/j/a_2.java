package c.d.a.j;

/**
 * Stand-in for the device class of an obfuscated LAN device-discovery library, which can't be
 * had here (see c.d.a.f). One device found on the phone's subnet; the field names are the ones
 * ActiveUsersFragment reads.
 */
public class a_2 {

    /**
     * IPv4 address, e.g. "192.168.1.20".
     */
    public String a;

    /**
     * Host name from a reverse lookup; empty when the address has none.
     */
    public String b;

    /**
     * MAC address from the neighbour table, e.g. "aa:bb:cc:dd:ee:ff"; empty when it has no entry.
     */
    public String c;
}
