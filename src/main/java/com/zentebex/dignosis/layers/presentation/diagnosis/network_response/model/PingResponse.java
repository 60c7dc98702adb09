/*
 * A mutable record of one ping's outcome. The four-argument constructor fixes address, round trip,
 * TTL and success. Setters then add error text, iteration, sizes, hop position, timestamps and the
 * ICMP flag, and toString prints every field.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model;

/**
 * The parsed answer to one ping. The host is the address that replied (a router for a TTL-limited
 * ping), and the hop location is the position of the hop it was sent to.
 */
public class PingResponse {

    private String host;
    /**
     * Milliseconds, parsed from "time=" or else the measured latency.
     */
    private float rtt;
    /**
     * ttl and success have no setters, so an instance from the no-argument constructor keeps them
     * at 0 and false for good.
     */
    private int ttl;
    private boolean success;
    /**
     * Null unless setErrorMessage is called; toString then prints errorMessage='null'.
     */
    private String errorMessage;
    /**
     * iteration, packetSize and both timestamps are write-only here, and toString is their only
     * reader in this class.
     */
    private int iteration;
    private int packetSize;
    /**
     * A float, unlike the int packetSize.
     */
    private float receivedPacketSize;
    private int hopLocation;
    private long pingStartedAt;
    private long pingCompletedAt;
    private boolean hasIcmp;

    /**
     * An empty, unsuccessful response. The host and hop location are set by the caller.
     */
    public PingResponse() {
    }

    /**
     * The remaining fields keep their defaults: no error message, hop location 0, no timestamps
     * and hasIcmp false.
     */
    public PingResponse(String host, float rtt, int ttl, boolean success) {
        this.host = host;
        this.rtt = rtt;
        this.ttl = ttl;
        this.success = success;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public float getRtt() {
        return rtt;
    }

    public int getTtl() {
        return ttl;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public float getReceivedPacketSize() {
        return receivedPacketSize;
    }

    public void setReceivedPacketSize(float receivedPacketSize) {
        this.receivedPacketSize = receivedPacketSize;
    }

    public int getHopLocation() {
        return hopLocation;
    }

    public void setHopLocation(int hopLocation) {
        this.hopLocation = hopLocation;
    }

    public void setPingStartedAt(long pingStartedAt) {
        this.pingStartedAt = pingStartedAt;
    }

    public void setPingCompletedAt(long pingCompletedAt) {
        this.pingCompletedAt = pingCompletedAt;
    }

    public boolean hasIcmp() {
        return hasIcmp;
    }

    public void setHasIcmp(boolean hasIcmp) {
        this.hasIcmp = hasIcmp;
    }

    @Override
    public String toString() {
        return "PingResponse{" +
                "host='" + host + '\'' +
                ", rtt=" + rtt +
                ", ttl=" + ttl +
                ", success=" + success +
                ", errorMessage='" + errorMessage + '\'' +
                ", iteration=" + iteration +
                ", packetSize=" + packetSize +
                ", receivedPacketSize=" + receivedPacketSize +
                ", hopLocation=" + hopLocation +
                ", pingStartedAt=" + pingStartedAt +
                ", pingCompletedAt=" + pingCompletedAt +
                ", hasIcmp=" + hasIcmp +
                '}';
    }
}
