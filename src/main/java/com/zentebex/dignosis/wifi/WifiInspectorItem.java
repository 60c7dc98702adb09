/*
 * Stores the details of one Wi-Fi connection and renders them for a DeviceInfoReport.
 * Package-private setters fill the fields. The constructor gives every String field "" and every
 * int 0. getFooter produces a flat "label:value" string joined with the inherited separator.
 * buildBody produces a series of rows through the inherited formatRow. toString gives a key=value
 * dump of most fields.
 */
package com.zentebex.dignosis.wifi;

import android.content.Context;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.util.ViewUtils;

class WifiInspectorItem extends DeviceInfoReport {


    private String ssid;
    private String security;
    private String bssid;
    /**
     * Printed with a "%" suffix in both the footer and the body. It keeps Java's default 0 because
     * the constructor does not set it.
     */
    private int signalStrength;
    private int ssidChannel;
    private int overlappingAps;
    private String gateway;
    private String gatewayIpv6;
    private String gatewayMac;
    private String localIpV6;
    private String vendor;
    /**
     * Held as text, unlike the int signal strength.
     */
    private String rssi;
    private String channel2_4Ghz;
    private String channel5Ghz;
    private String linkSpeed;


    /**
     * The defaults keep getters from returning null until a setter is passed null. The inherited
     * localIp is not set here.
     */
    public WifiInspectorItem() {
        this.ssidChannel = 0;
        this.overlappingAps = 0;
        this.gateway = "";
        this.gatewayIpv6 = "";
        this.gatewayMac = "";
        this.ssid = "";
        this.localIpV6 = "";
        this.bssid = "";
        this.vendor = "";
        this.rssi = "";
        this.security = "";
        this.channel2_4Ghz = "";
        this.channel5Ghz = "";
        this.linkSpeed = "";
    }


    String getSsid() {
        return ssid;
    }

    String getSecurity() {
        return security;
    }

    int getSignalStrength() {
        return signalStrength;
    }

    int getSsidChannel() {
        return ssidChannel;
    }

    String getVendor() {
        return vendor;
    }

    /**
     * Setters store values as given, with no checks. A null replaces the "" default and shows up
     * as "null" through string concatenation in the footer, body and toString.
     */
    void setBssid(String bssid) {
        this.bssid = bssid;
    }

    void setChannel2_4Ghz(String channel2_4Ghz) {
        this.channel2_4Ghz = channel2_4Ghz;
    }

    void setChannel5Ghz(String channel5Ghz) {
        this.channel5Ghz = channel5Ghz;
    }

    void setGateway(String gateway) {
        this.gateway = gateway;
    }

    void setGatewayMac(String gatewayMac) {
        this.gatewayMac = gatewayMac;
    }

    void setGatewayIpv6(String gatewayIpv6) {
        this.gatewayIpv6 = gatewayIpv6;
    }

    void setLinkSpeed(String linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    void setLocalIpV6(String localIpV6) {
        this.localIpV6 = localIpV6;
    }


    void setOverlappingAps(int overlappingAps) {
        this.overlappingAps = overlappingAps;
    }

    void setRssi(String rssi) {
        this.rssi = rssi;
    }

    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    void setSecurity(String security) {
        this.security = security;
    }

    void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * An int, while the preferred channels are strings, so the body prints it through
     * Integer.toString.
     */
    void setSsidChannel(int ssidChannel) {
        this.ssidChannel = ssidChannel;
    }

    void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Covers the IPv4 local address but neither IPv6 address, nor the vendor, RSSI, security or
     * link speed. The gateway MAC label appears twice, and a separator also follows the last
     * field, so "SSID:Home" is followed by the separator.
     */
    @Override
    public String getFooter() {

        return "LocalIP:" + getLocalIp() + separator +
                "DG:" + getGateway() + separator +
                "DG MAC:" + getGatewayMac() + separator +
                "SSID:" + getSsid() + separator +
                "BSSID:" + getBssid() + separator +
                "SSID Channel:" + getSsidChannel() + separator +
                "SignalStrength:" + getSignalStrength() + "%" + separator +
                "OverlappingAPs:" + getOverlappingAps() + separator +
                "DG MAC:" + getGatewayMac() + separator +
                "PreferredChannelOn2.4Ghz:" + getChannel2_4Ghz() + separator +
                "PreferredChannelOn5Ghz:" + getChannel5Ghz() + separator;
    }

    /**
     * Every row shares the same parent title and resource colors; both colspans are passed through
     * unchanged.
     */
    @Override
    public String buildBody(Context context, int titleColspan, int valueColspan) {

        // These are looked up once and reused by all ten rows. Unlike getFooter, the body starts
        // with the IPv6 address and has no IPv4 local IP row.
        String parent_title = context.getString(R.string.email_basic_info);
        String parent_td_bg_color = ViewUtils.getHexColor(context, R.color.header_bg);
        String child_td_bg_color = ViewUtils.getHexColor(context, R.color.description_bg);
        // The IPv6 gateway, vendor, RSSI, security and link speed are not shown in the body;
        // toString() includes all but the IPv6 gateway.
        return formatRow(parent_title, "Customer's Local IPv6", getLocalIpV6(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "SSID", getSsid(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "BSSID", getBssid(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "SSID Channel", Integer.toString(getSsidChannel()), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "Default Gateway", getGateway(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "Default Gateway Mac Address", getGatewayMac(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "Signal Strength", signalStrength + "%", titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "Overlapping APs", Integer.toString(getOverlappingAps()), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "Least Congestion on 2.4Ghz", getChannel2_4Ghz(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan) +
                formatRow(parent_title, "Least Congestion on 5Ghz", getChannel5Ghz(), titleColspan, parent_td_bg_color, child_td_bg_color, valueColspan);
    }

    /**
     * localIp is not declared in this class, so this override and setLocalIp read and write the
     * field inherited from DeviceInfoReport.
     */
    @Override
    public String getLocalIp() {
        return localIp;
    }

    @Override
    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    String getBssid() {
        return bssid;
    }


    String getChannel2_4Ghz() {
        return channel2_4Ghz;
    }

    String getChannel5Ghz() {
        return channel5Ghz;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMac() {
        return gatewayMac;
    }

    String getGatewayIpv6() {
        return gatewayIpv6;
    }

    String getLinkSpeed() {
        return linkSpeed;
    }

    String getLocalIpV6() {
        return localIpV6;
    }

    int getOverlappingAps() {
        return overlappingAps;
    }

    String getRssi() {
        return rssi;
    }


    /**
     * Omits gatewayIpv6, overlappingAps and the inherited localIp. Some keys differ from the field
     * names, such as SSID, RSSI and channel5_Ghz, so the output is not a one-to-one map of the
     * fields.
     */
    @Override
    public String toString() {
        return "WiFiInspectorItem{" +
                "signalStrength=" + signalStrength +
                ", ssidChannel=" + ssidChannel +
                ", SSID='" + ssid + '\'' +
                ", BSSID='" + bssid + '\'' +
                ", gateway='" + gateway + '\'' +
                ", gatewayMac='" + gatewayMac + '\'' +
                ", localIpV6='" + localIpV6 + '\'' +
                ", vendor='" + vendor + '\'' +
                ", RSSI='" + rssi + '\'' +
                ", security='" + security + '\'' +
                ", channel2_4Ghz='" + channel2_4Ghz + '\'' +
                ", channel5_Ghz='" + channel5Ghz + '\'' +
                ", linkSpeed='" + linkSpeed + '\'' +
                '}';
    }
}
