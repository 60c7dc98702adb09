/*
 * Collects a snapshot of the device's IPv4 network state when constructed. This covers the active
 * interface and its address, the CIDR prefix, Wi-Fi link speed, SSID and BSSID, the interface MAC,
 * the DHCP gateway and netmask, and the broadcast address. The constructor fills the public fields
 * in a fixed order, and a step that hits a caught failure leaves its field at the default. The
 * prefix comes from a dotted netmask or from parsing native ip or ifconfig output. Static
 * converters turn dotted addresses into numbers and back, and getNetworkAddress combines them with
 * the prefix. The operator name is loaded only on request.
 */
package com.zentebex.dignosis.network.info;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class NetworkInfo {
    /**
     * Default for address fields not yet detected; detectInterface compares against this exact
     * instance.
     */
    public static final String ZERO_IP = "0.0.0.0";

    /**
     * Also the netmask default, which tells detectCidr that no netmask has been read.
     */
    public static final String LIMITED_BROADCAST_IP = "255.255.255.255";

    public static final String ZERO_MAC = "00:00:00:00:00:00";

    /**
     * CIDR fetcher args.
     */
    private final String ipAddrShowArgs = " -f inet addr show %s";

    private final String brdCidrPattern = "\\s*inet [0-9\\.]+\\/([0-9]+) brd [0-9\\.]+ scope global %s$";

    private final String peerCidrPattern = "\\s*inet [0-9\\.]+ peer [0-9\\.]+\\/([0-9]+) scope global %s$";

    /**
     * Group 1 is a dotted mask, which maskToCidr then turns into a prefix.
     */
    private final String ifconfigMaskPattern = "^%s: ip [0-9\\.]+ mask ([0-9\\.]+) flags.*";

    /**
     * CIDR fetcher args END.
     */
    private final String zeroValue = "0";

    /**
     * Wi-Fi link speed; stays 0 without a WifiManager.
     */
    public int linkSpeed = 0;

    /**
     * detectInterface always overwrites this, starting with the stored preference.
     */
    public String interfaceName = "eth0";

    public String ipAddress = ZERO_IP;

    public String broadcastAddress = ZERO_IP;

    /**
     * ssid and bssid stay null without a WifiManager; operatorName stays null until
     * loadOperatorName runs.
     */
    public String ssid = null;

    public String operatorName = null;

    public String macAddress = ZERO_MAC;

    /**
     * Keeps the limited broadcast default until loadWifiInfo copies in the DHCP netmask.
     */
    public String netmask = LIMITED_BROADCAST_IP;

    public String gateway = ZERO_IP;

    public String bssid;

    /**
     * Read by getNetworkAddress; stays 24 whenever detection finds nothing.
     */
    private int cidrPrefix = 24;

    private WifiInfo wifiInfo;

    /**
     * Order matters. detectInterface sets ipAddress, which loadWifiInfo needs to look up the MAC.
     * detectCidr runs inside it before loadWifiInfo fills netmask, so it still sees the default
     * netmask.
     */
    public NetworkInfo(WifiManager wifiManager) {
        detectInterface();
        loadWifiInfo(wifiManager);
        computeBroadcast(wifiManager);
    }

    /**
     * Expects a dotted string of numeric parts. A non-numeric part throws NumberFormatException,
     * which detectCidr catches.
     */
    private int maskToCidr(String s) {
        final String arr[] = s.split("\\.");
        int cidr = 0;
        for (final String octet : arr) {
            // each octet adds its set bits, e.g. 255 adds 8 and 0 adds none
            cidr += Integer.bitCount(Integer.parseInt(octet));
        }
        return cidr;
    }

    private void computeBroadcast(WifiManager wifiManager) {
        if (wifiManager == null) {
            return;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            // & binds tighter than |, so the mask is applied before the host bits are set.
            int intDstAddr = dhcpInfo.ipAddress & dhcpInfo.netmask | ~dhcpInfo.netmask;
            byte[] addr = new byte[4];
            for (int k = 0; k < 4; ++k) {
                // DhcpInfo ints keep the first octet in the low byte, so shifting by 0, 8, 16 and
                // 24 yields the octets in address order.
                addr[k] = (byte) (intDstAddr >> k * 8);
            }
            try {
                InetAddress remoteAddress = InetAddress.getByAddress(addr);
                broadcastAddress = remoteAddress.getHostAddress();
                Logger.logInfo(getLogTag(), broadcastAddress);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Determines the CIDR prefix from the netmask or, failing that, from native commands.
     */
    private void detectCidr() {
        // A netmask still holding the default constant takes the native fallback; any other value
        // is converted directly.
        if (netmask != LIMITED_BROADCAST_IP) {
            cidrPrefix = maskToCidr(netmask);
        } else {
            // Fallback chain: ip in the broadcast form, then ip in the peer form, then ifconfig.
            // The prefix stays at the default 24 if none matches.
            try {
                // runCommandMatch returns null when the binary is missing or nothing matches,
                // which moves on to the next fallback.
                final String cidrStr = runCommandMatch("/system/xbin/ip",
                        String.format(ipAddrShowArgs, interfaceName),
                        String.format(brdCidrPattern, interfaceName));
                if (null != cidrStr) {
                    cidrPrefix = Integer.parseInt(cidrStr);
                } else {
                    final String peerCidrStr = runCommandMatch("/system/xbin/ip",
                            String.format(ipAddrShowArgs, interfaceName),
                            String.format(peerCidrPattern, interfaceName));
                    if (null != peerCidrStr) {
                        cidrPrefix = Integer.parseInt(peerCidrStr);
                    } else {
                        final String maskStr = runCommandMatch(
                                "/system/bin/ifconfig",
                                " " + interfaceName,
                                String.format(ifconfigMaskPattern, interfaceName));
                        if (null != maskStr) {
                            // ifconfig gives a dotted mask, so it goes through maskToCidr, and a
                            // malformed part such as an empty octet throws NumberFormatException,
                            // which the catch below handles.
                            cidrPrefix = maskToCidr(maskStr);
                        } else {
                            Logger.logInfo(getLogTag(), "cannot find CIDR, using default /24");
                        }
                    }
                }
            } catch (NumberFormatException e) {
                Logger.logInfo(getLogTag(), "Cannot find CIDR, using default /24, " + e.toString());
            }
        }
    }

    /**
     * @param nif Network interface.
     * @return Returns the first non-loopback IPv4 address of this interface, or 0.0.0.0.
     */
    private String firstIpv4Address(NetworkInterface nif) {
        String ip = ZERO_IP;
        if (nif != null) {
            for (Enumeration<InetAddress> enumIpAddress = nif.getInetAddresses(); enumIpAddress
                    .hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddress.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    if (inetAddress instanceof Inet6Address) {
                        // IPv6 is not supported yet
                        continue;
                    }
                    // The first non-loopback IPv4 address in enumeration order wins.
                    ip = inetAddress.getHostAddress();
                    break;
                }
            }
        }
        return ip;
    }

    /**
     * A stored "interface" preference of null or "0" means automatic choice: the first interface
     * with a non-loopback IPv4 address. If none has one, interfaceName ends as the last interface
     * enumerated and ipAddress stays ZERO_IP.
     */
    private void detectInterface() {
        // Reads the stored choice first. A named interface is used as is, even if it has no IPv4
        // address.
        interfaceName = AppPreferences.getInstance().getString("interface", null);
        try {
            if (interfaceName == null || "0".equals(interfaceName)) {
                for (Enumeration<NetworkInterface> enumNetworkInterface = NetworkInterface
                        .getNetworkInterfaces(); enumNetworkInterface.hasMoreElements(); ) {
                    NetworkInterface networkInterface = enumNetworkInterface.nextElement();
                    interfaceName = networkInterface.getName();
                    ipAddress = firstIpv4Address(networkInterface);
                    // firstIpv4Address returns the ZERO_IP constant itself when nothing is found,
                    // so the identity check detects that case.
                    if (ipAddress != ZERO_IP) {
                        break;
                    }
                }
            } else {
                // getByName returns null for an unknown name, and firstIpv4Address turns null into
                // ZERO_IP.
                ipAddress = firstIpv4Address(NetworkInterface.getByName(interfaceName));
            }
        } catch (SocketException e) {
            // A SocketException during the scan keeps whatever interfaceName and ipAddress were
            // set so far, and CIDR detection still runs.
            Logger.logException(e);
        }
        // Must run after interfaceName is final, because the command arguments and patterns are
        // formatted with it.
        detectCidr();
    }

    private static String intToIp(int i) {
        String ip = "";
        for (int k = 0; k < 4; ++k) {
            ip += ((i >> k * 8) & 0xFF) + ".";
        }
        return ip.substring(0, ip.length() - 1);
    }

    public static String longToIp(long l) {
        String ip = "";
        for (int i = 3; i > -1; --i) {
            ip += ((l >> i * 8) & 0xFFL) + ".";
        }
        return ip.substring(0, ip.length() - 1);
    }

    private String getLogTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Expects four dotted decimal parts. Fewer parts throw ArrayIndexOutOfBoundsException,
     * non-numeric parts NumberFormatException.
     */
    public static long ipToLong(String ipAddress) {
        String[] ipAddressInArray = ipAddress.split("\\.");
        return Integer.parseInt(ipAddressInArray[0]) * 256L * 256 * 256 +
                Integer.parseInt(ipAddressInArray[1]) * 256 * 256 +
                Integer.parseInt(ipAddressInArray[2]) * 256 +
                Integer.parseInt(ipAddressInArray[3]);
    }

    /**
     * Returns false only when wifiManager is null, leaving every Wi-Fi field at its default.
     * Gateway and netmask are always replaced from DHCP.
     */
    private boolean loadWifiInfo(WifiManager wifiManager) {
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
            // These reads sit outside the try, so an exception from them propagates out of the
            // constructor.
            linkSpeed = wifiInfo.getLinkSpeed();
            ssid = wifiInfo.getSSID();
            bssid = wifiInfo.getBSSID();
            try {
                if (!ipAddress.equals(ZERO_IP)) {
                    // The MAC comes from the interface holding ipAddress. A NullPointerException
                    // from a missing interface or hardware address is caught, and macAddress stays
                    // ZERO_MAC.
                    macAddress = NetworkUtils.formatMacAddress(NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress))
                            .getHardwareAddress());
                }
            } catch (SocketException | UnknownHostException | NullPointerException e) {
                Logger.logException(e);
            }
            // intToIp reads the low byte first, which matches how DhcpInfo packs the address.
            gateway = intToIp(wifiManager.getDhcpInfo().gateway);
            netmask = intToIp(wifiManager.getDhcpInfo().netmask);
            return true;
        }
        return false;
    }

    /**
     * Run a command and match a regexp.
     *
     * @param command Command string as passed to Runtime.exec
     * @param args    Arguments string as passed to Runtime.exec
     * @param pattern Pattern string for Pattern.compile
     * @return Returns null in case of failure or the first matched group string.
     * @see Runtime#exec(String)
     * @see Matcher#group(int)
     * @see Pattern#compile(String)
     */
    private String runCommandMatch(String command, String args, String pattern) {
        // Returns null without running anything when the binary does not exist. Any exception also
        // yields null. Only output up to the first matching line is read.
        String match = null;

        try {
            File commandPath = new File(command);
            if (commandPath.exists()) {
                Pattern p = Pattern.compile(pattern);
                // exec(String) splits on whitespace, so the space that starts each args string
                // keeps it apart from the command path.
                Process process = Runtime.getRuntime().exec(command + args);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 8192);

                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    // matches() needs the whole line to match, which is why the patterns open with
                    // \s* or ^ and end with $ or .*.
                    if (m.matches()) {
                        match = m.group(1);
                        break;
                    }
                }
                reader.close();
                process.destroy();
            }
        } catch (Exception ex) {
            // The native command can't be used; no match
        }

        return match;
    }

    /**
     * operatorName stays null when the telephony service is unavailable.
     */
    public boolean loadOperatorName(Context context) {
        // The return value is false whether or not a name was read, so callers must check
        // operatorName instead.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            operatorName = telephonyManager.getNetworkOperatorName();
        }
        return false;
    }

    /**
     * Depends on the stored custom range and CIDR preferences as well as on this object, so the
     * same instance can return a different value after those settings change.
     */
    @Override
    public int hashCode() {
        // The terms are summed, so their order doesn't matter and overflow simply wraps around.
        AppPreferences shared = AppPreferences.getInstance();

        final int customIpRange = shared.getBoolean("ip_custom", false) ? 1 : 0;

        final int ipStartHash = shared.getString("ip_start", ZERO_IP).hashCode();

        final int ipEndHash = shared.getString("ip_end", ZERO_IP).hashCode();

        final int customCidr = shared.getBoolean("cidr_custom", false) ? 1 : 0;

        final int cidrHash = shared.getString("cidr", "24").hashCode();

        int hashCode = 42;
        // interfaceName must be non-null here, or this throws NullPointerException.
        hashCode += interfaceName.hashCode();
        hashCode += ipAddress.hashCode();
        hashCode += cidrHash;
        hashCode += customIpRange;
        hashCode += ipStartHash;
        hashCode += ipEndHash;
        hashCode += customCidr;
        hashCode += cidrHash;

        return hashCode;
    }

    public String getNetworkAddress() {
        long cidrMask = 0xffffffff << (32 - cidrPrefix);
        long firstIp = ipToLong(ipAddress) & cidrMask;
        return longToIp(firstIp);
    }

    /**
     * wifiInfo is set only when the constructor received a non-null WifiManager.
     */
    public SupplicantState getSupplicantState() {
        return wifiInfo.getSupplicantState();
    }
}
