/*
 * Holds the Wi-Fi details of the connectivity check on top of the shared report fields: signal
 * level, SSID, BSSID and gateway. Its HTML body is the inherited info block. The setters are
 * package-private, so only code in this package fills it.
 */
package com.zentebex.dignosis.connectivity;

import android.content.Context;

import com.zentebex.dignosis.core.DeviceInfoReport;

class ConnectivityData extends DeviceInfoReport {

    private int signalLevel;
    private String ssid, bssid, gateway;

    public ConnectivityData() {
        // The strings start empty, so the getters return "" rather than null until a setter is
        // called.
        ssid = bssid = gateway = "";
    }

    @Override
    public String buildBody(Context context, int titleColspan, int valueColspan) {
        return buildInfoHtml(context, titleColspan, valueColspan);
    }

    public String getBssid() {
        return bssid;
    }

    public String getGateway() {
        return gateway;
    }

    public String getSsid() {
        return ssid;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    void setBssid(String bssid) {
        this.bssid = bssid;
    }

    void setGateway(String gateway) {
        this.gateway = gateway;
    }

    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }
}
