/*
 * A mutable row model filled through setters; every number starts at 0 and host at null until set.
 * getKind returns KIND_THIRD so the list treats it as a result row, and toString dumps every
 * field, including the ones that have no getter.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model;

import com.zentebex.dignosis.core.ListItem;

/**
 * The summary of one hop over all iterations, shown as a result row (kind 2).
 * NetworkResponseFragment computes every value from the hop's responses; best and worst stay 0
 * when no reply succeeded.
 */
public class HopResult implements ListItem {

    /**
     * Null until setHost is called; toString then prints host='null'.
     */
    private String host;
    private float lossPercent;
    private float packetsSent;
    private float packetsReceived;
    /**
     * Because bestRtt and worstRtt stay 0 when nothing succeeded, a 0 here can't tell an
     * unanswered hop from an instant reply without also checking packetsReceived.
     */
    private float bestRtt;
    /**
     * averageRtt holds whatever the caller sets; nothing here checks that it lies between best and
     * worst.
     */
    private float averageRtt;
    private float worstRtt;
    /**
     * totalRtt, bytesSent and bytesReceive have setters but no getters, so inside this class only
     * toString reads them.
     */
    private float totalRtt;
    private float bytesSent;
    private float bytesReceive;

    @Override
    public int getKind() {
        return KIND_THIRD;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public float getLossPercent() {
        return lossPercent;
    }

    public void setLossPercent(float lossPercent) {
        this.lossPercent = lossPercent;
    }

    public float getPacketsSent() {
        return packetsSent;
    }

    public void setPacketsSent(float packetsSent) {
        this.packetsSent = packetsSent;
    }

    public float getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(float packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public float getBestRtt() {
        return bestRtt;
    }

    public void setBestRtt(float bestRtt) {
        this.bestRtt = bestRtt;
    }

    public float getAverageRtt() {
        return averageRtt;
    }

    public void setAverageRtt(float averageRtt) {
        this.averageRtt = averageRtt;
    }

    public float getWorstRtt() {
        return worstRtt;
    }

    public void setWorstRtt(float worstRtt) {
        this.worstRtt = worstRtt;
    }

    public void setTotalRtt(float totalRtt) {
        this.totalRtt = totalRtt;
    }

    public void setBytesSent(float bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceive(float bytesReceive) {
        this.bytesReceive = bytesReceive;
    }

    /**
     * Floats print in Java's default form, for example 12.5 or 0.0.
     */
    @Override
    public String toString() {
        return "HopResult{" +
                "host='" + host + '\'' +
                ", lossPercent=" + lossPercent +
                ", packetsSent=" + packetsSent +
                ", packetsReceived=" + packetsReceived +
                ", bestRtt=" + bestRtt +
                ", averageRtt=" + averageRtt +
                ", worstRtt=" + worstRtt +
                ", totalRtt=" + totalRtt +
                ", bytesSent=" + bytesSent +
                ", bytesReceive=" + bytesReceive +
                '}';
    }
}
