/*
 * Static helpers for a Wi-Fi diagnosis screen: they turn scan results into channel advice, read
 * local addresses, MAC addresses and the kernel ARP table, report connectivity through
 * ConnectivityManager, and convert between IPv4 integers, strings and InetAddress values. The
 * channel methods share frequencyToChannel and containsChannel, so changing the band bounds in
 * isIn2GhzBand or isIn5GhzBand shifts every channel they compute. Address helpers chain together:
 * getWifiInterface turns the connection's integer IP into an InetAddress with intToInetAddress and
 * looks up its NetworkInterface, which can then feed getIpv6Address or getMacAddress. Apart from
 * the public regex strings the class keeps no state, so calls need no particular order.
 */
package com.zentebex.dignosis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.scan.engine.HostInfo;
import com.zentebex.dignosis.wifi.WifiScanItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {
    public static final String IPV4_REGEX = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Matches a run of URL characters whose last character is not one of '.', ',', ';', '!', ':'
     * or '?'; used with matches(), the whole input must fit.
     */
    public static String URL_REGEX = "[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
    /**
     * An optional http or https prefix, then one or two lowercase labels of up to 63 characters
     * that cannot start or end with a hyphen, then one or more letter suffixes of 2 to 4 letters;
     * "a.co.uk" matches as label "a" plus suffixes ".co" and ".uk".
     */
    public static String DOMAIN_REGEX = "(http[s]{0,1}:\\/\\/){0,1}([a-z0-9])(([a-z0-9-]{1,61})?[a-z0-9]{1})?(\\.[a-z0-9](([a-z0-9-]{1,61})?[a-z0-9]{1})?)?(\\.[a-zA-Z]{2,4})+";

    /**
     * Fits one row of /proc/net/arp: group 1 is the IPv4 address, groups 2 to 5 are its octets and
     * group 6 is the hardware address; the row must carry type 0x1, flags 0x2, a '*' mask and a
     * device word, so rows with other flags and the header row are skipped.
     */
    public static final String ARP_LINE_REGEX = "(^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]))\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";

    public static final String EMPTY_STRING = "";

    /**
     * Uses Matcher.matches, so the regex must cover the whole source string rather than part of
     * it; the pattern is compiled again on every call.
     */
    public static boolean matches(String source, String regex) {
        return (Pattern.compile(regex)).matcher(source).matches();
    }

    /**
     * Picks among 2.4 GHz channels 1, 6 and 11 by counting the APs whose channel overlaps each
     * one. APs on 2 to 5 count against 1 and 6, on 7 to 10 against 6 and 11, on 12 or 13 against
     * 11; APs on any other channel, 5 GHz included, are ignored. Example: APs on 3 and 8 give
     * counts 1:1, 6:2, 11:1, so no channel is free and the result holds 1 and 11, in an order the
     * set step leaves unspecified.
     */
    public static List<Integer> recommendChannels(List<ScanResult> allScanResults) {

        int[] channelGroup1 = {1, 6, 11};
        int[] channelGroup2 = {2, 3, 4, 5};
        int[] channelGroup3 = {7, 8, 9, 10};
        int[] channelGroup4 = {12, 13};
        SparseArray<List<ScanResult>> apChannelsMap = new SparseArray<>();
        // Putting the three keys with null values makes them entries of the SparseArray, so the
        // loops below visit channels 1, 6 and 11 even when no AP lands on them; a null list stands
        // for zero APs.
        apChannelsMap.put(channelGroup1[0], null);
        apChannelsMap.put(channelGroup1[1], null);
        apChannelsMap.put(channelGroup1[2], null);
        // Map every AP onto the non-overlapping channels 1, 6 and 11 it interferes with
        for (ScanResult scanResult : allScanResults) {
            int channel = frequencyToChannel(scanResult.frequency);
            if (containsChannel(channelGroup2, channel)) {
                addScanResult(channelGroup1[0], apChannelsMap, scanResult);
                addScanResult(channelGroup1[1], apChannelsMap, scanResult);
            } else if (containsChannel(channelGroup3, channel)) {
                addScanResult(channelGroup1[1], apChannelsMap, scanResult);
                addScanResult(channelGroup1[2], apChannelsMap, scanResult);
            } else if (containsChannel(channelGroup4, channel)) {
                addScanResult(channelGroup1[2], apChannelsMap, scanResult);
            } else {
                for (int c : channelGroup1) {
                    if (c == channel) {
                        addScanResult(c, apChannelsMap, scanResult);
                        break;
                    }
                }
            }
        }
        List<ScanResult> list;
        // SparseArray keeps its keys sorted, so keyAt(0) is channel 1 and apNo starts from its AP
        // count.
        int apNo = (list = apChannelsMap.get(apChannelsMap.keyAt(0))) == null ? 0 : list.size();

        // Channels 1, 6 and 11 are checked in that order, and the first one with no APs is
        // returned alone. Otherwise apNo ends as the smallest count.
        for (int t = 0; t < apChannelsMap.size(); t++) {
            final int channel = apChannelsMap.keyAt(t);
            List<ScanResult> resultList = apChannelsMap.get(channel);
            int apCount = resultList == null ? 0 : resultList.size();
            if (apCount == 0) {
                // Example: a single AP on channel 1 leaves channel 6 at count 0, so the result is
                // just [6] and channel 11 is not reached.
                return new ArrayList<Integer>() {{
                    add(channel);
                }};
            }
            if (apCount < apNo) {
                apNo = apCount;
            }
        }
        // Any channel still here has a count of at least 1 and apNo is the minimum, so apKeyArray
        // collects the channels tied for the fewest overlapping APs.
        SparseArray<List<ScanResult>> apKeyArray = new SparseArray<>();
        for (int s = 0; s < apChannelsMap.size(); s++) {
            int key = apChannelsMap.keyAt(s);
            List<ScanResult> scanResults = apChannelsMap.get(key);
            if (scanResults != null && apNo == scanResults.size()) {
                apKeyArray.put(key, scanResults);
            }
        }
        // On the 0 to 99 scale, maxStrength ends as the highest level among APs on the tied channels.
        int maxStrength = 0;
        for (int u = 0; u < apKeyArray.size(); u++) {
            List<ScanResult> scanList = apKeyArray.get(apKeyArray.keyAt(u));
            for (ScanResult scanResult : scanList) {
                // With 100 levels requested, calculateSignalLevel maps the RSSI in dBm onto 0 to
                // 99.
                int strength = WifiManager.calculateSignalLevel(scanResult.level, 100);
                if (strength > maxStrength)
                    maxStrength = strength;
            }
        }
        final List<Integer> candidate = new ArrayList<>();
        for (int v = 0; v < apKeyArray.size(); v++) {
            int keyChannel = apKeyArray.keyAt(v);
            List<ScanResult> keyResult = apKeyArray.get(keyChannel);
            for (ScanResult scanResult : keyResult) {
                int strength = WifiManager.calculateSignalLevel(scanResult.level, 100);
                if (maxStrength >= strength) {
                    candidate.add(keyChannel);
                }
            }
        }
        apChannelsMap.clear();
        apKeyArray.clear();
        // A channel is added once per AP on it, so a HashSet removes the repeats; the list then no
        // longer keeps the 1, 6, 11 order.
        if (candidate.size() > 0) {
            Set<Integer> set = new HashSet<>();
            set.addAll(candidate);
            candidate.clear();
            candidate.addAll(set);
        }
        return candidate;
    }

    /**
     * Looks up each given channel, in array order, in the map of scan items keyed by channel. The
     * first channel with no items is returned alone; otherwise the channels with the lowest item
     * count are pooled and the channel of each item at the highest signal level among them is
     * returned once. Example: channels {36, 40, 44} with 2, 1 and 1 items give a lowest count of
     * 1; if the item on 44 is stronger, the result is [44]. Null arguments give null, and an empty
     * channels array gives an empty list.
     */
    public static List<Integer> findLeastCongestedChannels(SparseArray<List<WifiScanItem>> wifiInfoSparseArray, int[] channels) {
        if (wifiInfoSparseArray == null || channels == null)
            return null;
        final String TAG = "calculateLeastCongestion5";
        String channelCongeston = "";
        for (int y = 0; y < wifiInfoSparseArray.size(); y++) {
            // Builds one log line per map entry from each list's toString before anything is
            // computed.
            channelCongeston += wifiInfoSparseArray.get(wifiInfoSparseArray.keyAt(y)).toString() + "\n";
        }
        Logger.logInfo(TAG, channelCongeston);
        int leastCongestionCount = 0;
        int[] resultCountOnChannels = new int[channels.length];
        for (int i = 0; i < resultCountOnChannels.length; i++) {
            resultCountOnChannels[i] = 0;
        }

        SparseArray<Integer> channelCountByApCount = new SparseArray<>();
        List<Integer> recommendedChannels = new ArrayList<>();
        boolean isEmptyChannel = false;
        for (int a = 0; a < channels.length; a++) {
            List<WifiScanItem> scanResultList = wifiInfoSparseArray.get(channels[a]);
            resultCountOnChannels[a] = (scanResultList == null) ? 0 : scanResultList.size();
            // isEmptyChannel is overwritten on every pass, so after the loop it is true only when
            // the break ran; a full pass leaves it false.
            isEmptyChannel = (resultCountOnChannels[a] == 0);
            if (isEmptyChannel) {
                Logger.logInfo(TAG, channels[a] + " is recommended");
                recommendedChannels.add(channels[a]);
                break;
            }
            Integer count;
            // channelCountByApCount maps an item count to the number of channels with that count.
            // Its keys are sorted, so keyAt(0) is the lowest count.
            if ((count = channelCountByApCount.get(resultCountOnChannels[a])) == null) {
                channelCountByApCount.put(resultCountOnChannels[a], 1);
                continue;
            }
            channelCountByApCount.put(resultCountOnChannels[a], 1 + count);
        }

        if (!isEmptyChannel && channelCountByApCount.size() > 0) {
            // Least non Zero congested channels
            leastCongestionCount = channelCountByApCount.keyAt(0);
            List<WifiScanItem> resultList = new ArrayList<>();
            for (int b = 0; b < resultCountOnChannels.length; b++) {
                if (leastCongestionCount == resultCountOnChannels[b]) {
                    // Only channels whose count equals the minimum contribute, and since that
                    // count is above zero their lists are non-null here.
                    resultList.addAll(wifiInfoSparseArray.get(channels[b]));
                }
            }
            // maxLevel starts at 0, so if no item has a level above 0, only items at exactly 0 are
            // picked.
            int level, maxLevel = 0;
            for (WifiScanItem item : resultList) {
                if ((level = item.getSignalLevel()) > maxLevel) {
                    maxLevel = level;
                }
            }

            for (WifiScanItem item : resultList) {
                if (maxLevel == item.getSignalLevel()) {
                    // The channel comes from the item's own frequency, not from the key it was
                    // stored under, so an item whose frequency lies outside both bands gives
                    // channel 0.
                    recommendedChannels.add(frequencyToChannel(item.getFrequency()));
                }
            }

            if (recommendedChannels.size() > 0) {
                // The HashSet drops the repeat added when several items on one channel share the
                // top level; the order of the result is then unspecified.
                Set<Integer> set = new HashSet<>();
                set.addAll(recommendedChannels);
                recommendedChannels.clear();
                recommendedChannels.addAll(set);
            }
        }
        Logger.logInfo(TAG, "Recommended channels are " + recommendedChannels.toString());
        return recommendedChannels;
    }

    /**
     * 2412 MHz gives 1, 2437 gives 6, 2484 gives 14 and 5180 gives 36; integer division drops
     * remainders. Frequencies outside both bands give 0.
     */
    public static int frequencyToChannel(int frequency) {
        // 2484 MHz needs its own case because the 2.4 GHz formula would give (2484 - 2412) / 5 + 1
        // = 15.
        if (frequency == 2484)
            return 14;
        else if (isIn2GhzBand(frequency))
            return ((frequency - 2412) / 5 + 1);
        else if (isIn5GhzBand(frequency))
            return ((frequency - 5170) / 5 + 34);
        else
            return 0;
    }

    /**
     * Reads the current connection from WifiManager through the application context and returns
     * the interface holding its IP, or null when there is no connection info.
     */
    public static NetworkInterface getWifiInterface(Context context) {
        WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext()
                .getSystemService(
                        Context.WIFI_SERVICE))
                .getConnectionInfo();
        if (wifiInfo == null)
            return null;
        return getNetworkInterface(wifiInfo);
    }

    /**
     * Method is used to get the NetworkInterface bound to the IP address of the given WifiInfo
     *
     * @param wifiInfo
     * @return
     */
    public static NetworkInterface getNetworkInterface(WifiInfo wifiInfo) {
        // WifiInfo reports the IPv4 address as an int, which intToInetAddress unpacks lowest byte
        // first.
        InetAddress inetAddress = intToInetAddress(wifiInfo.getIpAddress());

        NetworkInterface netInterface = null;
        try {
            // getByInetAddress returns null when no interface holds the address, and a failed
            // lookup is logged and also leaves null, so callers must handle null.
            netInterface = NetworkInterface.getByInetAddress(inetAddress);
        } catch (SocketException e) {
            Logger.logException(e);
        }

        return netInterface;
    }

    private static void addScanResult(int channel, SparseArray<List<ScanResult>> apChannelsMap, ScanResult scanResult) {
        // When the channel has no list yet or maps to null, a new list holding this result is
        // stored; otherwise the result is appended to the existing list.
        List<ScanResult> resultList = apChannelsMap.get(channel);
        if (resultList == null) {
            apChannelsMap.put(channel, new ArrayList<ScanResult>() {{
                add(scanResult);
            }});
        } else {
            resultList.add(scanResult);
            apChannelsMap.put(channel, resultList);
        }
    }

    /**
     * Used to get IPv4 address of a device
     *
     * @return String if found null otherwise
     */
    public static String getLocalIpv4Address() {
        try {
            // Walks interfaces and their addresses in the order the system lists them and returns
            // the first non-loopback IPv4 address found, whatever interface holds it; null when
            // none is found or the enumeration throws SocketException.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.logException(ex);
        }

        return null;
    }

    /**
     * Used to get the IPv6 address of a device
     *
     * @param networkInterface
     * @return
     */
    public static String getIpv6Address(NetworkInterface networkInterface) {
        // "N/A" stays when the interface is null or has no non-loopback IPv6 address.
        String address = "N/A";
        if (networkInterface != null)
            for (Enumeration<InetAddress> enumIpAddr = networkInterface
                    .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                    address = inetAddress.getHostAddress();
                    break;
                }
            }

        // Strips the scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
        if (StringUtils.hasText(address) && address.contains("%")) {
            address = address.substring(0, address.indexOf("%"));
        }

        return address;
    }

    /**
     * Used to get the MAC address of wlan0
     *
     * @return String
     */
    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaceList = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaceList) {
                // Only the interface named wlan0, compared without case, is used; a null hardware
                // address comes back as an empty string from formatMacAddress.
                if (!networkInterface.getName().equalsIgnoreCase("wlan0"))
                    continue;

                return formatMacAddress(networkInterface.getHardwareAddress());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // Reached when no wlan0 interface exists or the lookup throws; any exception is caught and
        // logged before this fixed value is returned.
        return "02:00:00:00:00:00";
    }

    /**
     * Used to get MAC address of current Wifi
     *
     * @param wifiInfo
     * @param networkInterface
     * @return
     */
    public static String getMacAddress(WifiInfo wifiInfo, NetworkInterface networkInterface) {
        String macAddress = "N/A";
        // if api is 23 or higher then we can access the mac using NetworkInterface
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (networkInterface == null)
                return getWlanMacAddress();

            try {
                macAddress = formatMacAddress(networkInterface
                        .getHardwareAddress());
            } catch (SocketException e) {
                Logger.logException(e);
            }
        } else if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }

        return macAddress;
    }

    /**
     * Used to get MAC address
     *
     * @param inetAddress
     * @return
     */
    public static String getMacByInetAddress(InetAddress inetAddress) {

        try {
            // Returns null in three cases: no interface holds the address, the interface reports
            // no hardware address, or the lookup throws SocketException.
            NetworkInterface network = NetworkInterface.getByInetAddress(inetAddress);

            if (network == null) {
                return null;
            }

            byte[] mac = network.getHardwareAddress();

            if (mac == null) { // If mac address is not available then return null
                return null;
            }

            return formatMacAddress(mac);

        } catch (SocketException ex) {
            Logger.logException(ex);
        }
        return null;
    }

    /**
     * Used to format MAC address
     *
     * @param macBytes
     * @return
     */
    @NonNull
    public static String formatMacAddress(byte[] macBytes) {
        if (macBytes == null) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        // Each byte becomes two lowercase hex digits, and format treats a negative byte as
        // unsigned, so bytes {0x0A, (byte) 0xB1} give "0a:b1".
        for (byte mac : macBytes) {
            buf.append(String.format("%02x", mac));
            buf.append(":");
        }
        // Removes the trailing colon; an empty array leaves the buffer empty and yields "".
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }

    /**
     * Used to Read ARP cache (not in Android Q and later)
     *
     * @return ArrayList
     */
    public static ArrayList<HostInfo> readArpTable() {
        // From Android Q on, an empty list is returned without reading the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ArrayList<>();
        }
        ArrayList<HostInfo> arpEntries = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            Pattern arpLinePattern = Pattern.compile(ARP_LINE_REGEX);
            String line;
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), 8 * 1024);
            // Lines that fail ARP_LINE_REGEX, including the column header, are skipped; the host
            // name is the text after the last '*', which is the device column.
            while ((line = bufferedReader.readLine()) != null) {
                Matcher match = arpLinePattern.matcher(line);
                if (match.matches()) {
                    builder.append(line).append("\n");
                    HostInfo info = new HostInfo();
                    info.setMacAddress(match.group(6));
                    info.setIpAddress(match.group(1));

                    if (line.contains("*"))
                        info.setHostName(line.substring(line.lastIndexOf("*") + 1,
                                line.length()).trim());

                    arpEntries.add(info);
                }
            }
        } catch (IOException e) {
            // A read failure is logged and the entries parsed so far are still returned; the
            // finally block closes the reader on both paths.
            Logger.logException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
        return arpEntries;
    }

    /**
     * Used to return active network type {-1,0,1}
     *
     * @param context
     * @return
     */
    public static int getActiveNetworkType(Context context) {
        // Returns ConnectivityManager.TYPE_WIFI only for a connected Wi-Fi network and TYPE_MOBILE
        // for a mobile network whether or not it is connected; a null context, no active network
        // or any other type gives -1.
        if (context == null) return -1;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return -1;

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return (networkInfo.isConnected()) ? ConnectivityManager.TYPE_WIFI : -1;

        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_MOBILE;
        }
        return -1;
    }

    /**
     * Used to get icon (LAN or WIFI icon)
     *
     * @param interfaceName
     * @return int (resource of icon)
     */
    public static int getInterfaceIcon(String interfaceName) {
        // Only "eth0" gets the LAN icon; null, empty, "wlan0" and every other name get the Wi-Fi
        // icon.
        return (!StringUtils.hasText(interfaceName) || interfaceName.equalsIgnoreCase("wlan0")) ? R.drawable.ic_wifi :
                interfaceName.equalsIgnoreCase("eth0") ? R.drawable.ic_lan : R.drawable.ic_wifi;
    }

    /**
     * Used to Read ARP cache (not in Q and later)
     *
     * @param ipAddress
     * @return HostInfo
     */
    public static HostInfo getArpEntry(String ipAddress) {
        // The returned HostInfo always carries the given IP, and the MAC set here stays when the
        // IP is null, the file cannot be read or no row matches.
        HostInfo info = new HostInfo();
        info.setIpAddress(ipAddress);
        info.setMacAddress("00:00:00:00:00:00");

        BufferedReader bufferedReader = null;
        try {
            String ipAddressPerl;
            Pattern arpLinePattern;
            if (ipAddress != null) {
                ipAddressPerl = ipAddress.replace(".", "\\.");
                String arpEntryRegEx = String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", ipAddressPerl);
                arpLinePattern = Pattern.compile(arpEntryRegEx);
            } else {
                Logger.logWarning("ARP", "IP is null");
                return info;
            }

            String line;
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), 8 * 1024);
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = arpLinePattern.matcher(line);
                if (matcher.matches()) {
                    info.setMacAddress(matcher.group(1));

                    if (line.contains("*"))
                        info.setHostName(line.substring(line.lastIndexOf("*") + 1,
                                line.length()).trim());
                    // Only the first matching row is used.
                    break;
                }
            }
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
        return info;
    }

    /**
     * Used to check if wifi/network is connected or not
     *
     * @param context
     * @param useEthernet
     * @return
     */
    public static boolean isNetworkConnected(Context context, boolean useEthernet) {
        // A Wi-Fi network counts when connected, a mobile network counts only when useEthernet is
        // true, and every other type, a null context or no active network gives false.
        if (context == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return networkInfo.isConnected();

        } else if (useEthernet && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Used to get byte
     *
     * @param value
     * @param position
     * @return
     */
    public static byte extractByte(int value, int position) {
        // Shifts the wanted byte into the lowest 8 bits and the cast drops the rest; for
        // 0x0100A8C0, position 1 gives the byte 0xA8.
        return (byte) (value >> 8 * position);
    }

    /**
     * Used to convert int to InetAddress
     *
     * @param addr
     * @return
     */
    public static InetAddress intToInetAddress(int addr) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i += 1) {
            bytes[i] = extractByte(addr, i);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Used to convert int to String e.g. 192.168.0.1
     *
     * @param ip
     * @return
     */
    public static String intToIpString(int ip) {
        int v1 = ip & 0xFF;
        int v2 = (ip >>>= 8) & 0xFF;
        int v3 = (ip >>>= 8) & 0xFF;
        int v4 = (ip >>>= 8) & 0xFF;

        return v1 + "." + v2 + "." + v3 + "." + v4;
    }

    /**
     * Used to convert a string IP (e.g 192.168.0.1) to a long for comparison
     *
     * @param ip
     * @return
     */
    public static long ipToLong(String ip) {
        String[] octets = ip.split("\\.");
        long result = 0;
        int length = octets.length;
        for (int i = length - 1; i >= 0; i--) {
            long octet = Long.parseLong(octets[length - i - 1]);
            result |= octet << (i * 8);
        }
        return result;
    }

    /**
     * Linear scan of the array for the value.
     */
    private static boolean containsChannel(int[] channels, int i) {
        for (int channel : channels) {
            if (channel == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used to calculate number of overlapping explicit channels
     *
     * @param allScanResults
     * @param channel
     * @return
     */
    public static int countOverlappingChannels(List<ScanResult> allScanResults, int channel) {
        // For 2.4 GHz channels 1 to 13 it counts scan results whose channel lies above lowChannel
        // and up to channel + 3; for channel 6 that is 3 to 9, for channel 2 it is 1 to 5. Any
        // other channel counts exact matches only. Because one is always subtracted, an empty list
        // gives -1.
        int overlaps = 0, topChannel = 0, lowChannel = 0;
        if (containsChannel(new int[]{1, 6, 11, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13}, channel)) {
            // 2.4Ghz channels 1 - 13
            topChannel = channel + 3;
            // lowChannel is 0 for channels 1 to 3 and channel - 4 from channel 4 on, which is also
            // 0 at channel 4, so low channels count from 1.
            lowChannel = topChannel > 6 ? channel - 4 : 0;
            for (ScanResult scanResult : allScanResults) {
                int ch = frequencyToChannel(scanResult.frequency);
                if (ch <= topChannel && ch > lowChannel) { // within the neighbouring channel range
                    Logger.logInfo("defaultOverlappingChannels", "Channel OverLapping :" + ch);
                    overlaps++;  // counting one more AP for this specific channel
                }
            }
            overlaps--;   // overlapping channels never counts itself so minus 1 always

        } else {  // other channels 5Ghz band

            for (ScanResult scanResult : allScanResults) {
                int iCh = frequencyToChannel(scanResult.frequency);
                if (channel == iCh) { // count APs on the same channel
                    overlaps++;
                }
            }
            Logger.logInfo("defaultOverlappingChannels", "Channel OverLapping  countAPs:" +
                    overlaps + " with Channel:" + channel);

            overlaps--;   // overlapping channels never counts itself so minus 1 always
        }

        return overlaps;
    }

    /**
     * Used to format Bandwidth
     *
     * @param speed
     * @param byBits
     * @return
     */
    public static String formatBandwidth(float speed, boolean byBits) {
        String unit;
        // Multiplying by 8 and dividing by 1024 treats speed as bytes and turns it into kilobits;
        // above 1024 it is divided again. Example: 262144 gives 2048, shown as "2.00 Mbps"; 131072
        // gives exactly 1024 and stays "1024.00 Kbps". byBits only picks the unit suffix.
        float spd = ((speed * 8) / 1024);

        if (spd > 1024) {
            spd = (spd / 1024);
            unit = (byBits) ? "Mbps" : "Mb";

        } else {
            // in Kbps
            unit = (byBits) ? "Kbps" : "Kb";
        }

        // The default locale sets the decimal separator, so some locales print "2,00".
        return String.format(Locale.getDefault(), "%.2f %s", spd, unit);
    }


    /**
     * Used to check frequency if in 2Ghz band
     *
     * @param frequency
     * @return
     */
    public static boolean isIn2GhzBand(int frequency) {
        // Inclusive bounds; 2484 is in range, but frequencyToChannel maps it before using the
        // formula.
        return frequency >= 2412 && frequency <= 2484;
    }

    /**
     * Used to check frequency if in 5Ghz band
     *
     * @param frequency
     * @return
     */
    public static boolean isIn5GhzBand(int frequency) {
        // Inclusive bounds; 5825 maps to channel (5825 - 5170) / 5 + 34 = 165.
        return frequency >= 5170 && frequency <= 5825;
    }
}
