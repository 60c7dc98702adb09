/*
 * Holds the TTL and timeout used for a ping, and clamps both setters to lower bounds.
 */
package app.ping;

public class PingOptions {
    private int ttl = 128;// hops
    private int timeout = 1000;//ms

    public int getTtl() {
        return ttl;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTtl(int ttl) {
        this.ttl = Math.max(ttl, 1); // min 1 ttl
    }

    public void setTimeout(int timeout) {
        // Values below 1000 are raised, so setTimeout(500) stores 1000.
        this.timeout = Math.max(timeout, 1000); // min 1000ms timeout
    }
}
