/*
 * Holds one access-point scan result: frequency, signal level, BSSID and channel width. The
 * constructor routes each value through the public setter that callers can also use later.
 * toString adds a channel number, derived from the frequency by NetworkUtils.frequencyToChannel.
 */
package com.zentebex.dignosis.wifi;

import com.zentebex.dignosis.util.NetworkUtils;

public class WifiScanItem {
    private int signalLevel;
    private int frequency;
    private int channelWidth;
    private String bssid;

    /**
     * The argument order is frequency, signalLevel, bssid, channelWidth, which differs from the
     * order in which the fields are declared.
     */
    public WifiScanItem(int frequency, int signalLevel, String bssid, int channelWidth) {
        setBssid(bssid);
        setFrequency(frequency);
        setSignalLevel(signalLevel);
        setChannelWidth(channelWidth);


    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public int getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    /**
     * The channel is computed on each call and is not stored.
     */
    @Override
    public String toString() {
        return "[" +
                "signalLevel=" + signalLevel +
                ", frequency=" + frequency +
                ", channel=" + NetworkUtils.frequencyToChannel(frequency) +
                ", bssid='" + bssid +
                ", channelWidth='" + channelWidth +
                "']";
    }
}
