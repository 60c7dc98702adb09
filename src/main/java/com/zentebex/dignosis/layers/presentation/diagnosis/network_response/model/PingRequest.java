/*
 * A mutable bag of settings for one ping, filled through setters and then read by the sender.
 * Fields start at 0, null or false until set.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model;

/**
 * One ping to send: the host, its TTL and packet size, and the hop and iteration it belongs to.
 * PingExecutor builds the ping command from it and stamps the start time on it.
 */
public class PingRequest {

    /**
     * Null until setHost is called; no format check is done here.
     */
    private String host;
    /**
     * 0 or less sends the ping without -t, so the system default TTL applies.
     */
    private int ttl;
    /**
     * hop, timeout and count have setters but no getters here, so inside this class only toString
     * reads them.
     */
    private int hop;
    private int iteration;
    private int packetSize;
    private long timeout;
    private int count;
    /**
     * Stays 0 until setPingStartedAt is called.
     */
    private long pingStartedAt;
    /**
     * When true, PingExecutor takes the iteration from the echoed packet size (16 bytes per
     * iteration). Nothing sets it, so requests keep the iteration they were given.
     */
    private boolean dynamicPacketSize = false;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * Any int is stored, and by the field's rule 0 and negative values both mean no -t.
     */
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setHop(int hop) {
        this.hop = hop;
    }

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getPingStartedAt() {
        return pingStartedAt;
    }

    public void setPingStartedAt(long pingStartedAt) {
        this.pingStartedAt = pingStartedAt;
    }

    public boolean isDynamicPacketSize() {
        return dynamicPacketSize;
    }

    @Override
    public String toString() {
        // Omits dynamicPacketSize and prints every other field.
        return "PingRequest{" +
                "host='" + host + '\'' +
                ", ttl=" + ttl +
                ", hop=" + hop +
                ", iteration=" + iteration +
                ", packetSize=" + packetSize +
                ", timeout=" + timeout +
                ", count=" + count +
                ", pingStartedAt=" + pingStartedAt +
                '}';
    }
}
