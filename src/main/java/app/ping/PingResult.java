/*
 * Carries the outcome of a single ping to one address. PingUtils creates it and then sets
 * reachable, timeTaken and error directly through the public fields.
 */
package app.ping;

import java.net.InetAddress;

public class PingResult {

    public final InetAddress address;
    public boolean reachable;
    /**
     * Null means no error, which is what hasError tests. PingUtils sets it to "Timed Out",
     * "Interrupted" or an IOException message.
     */
    public String error = null;
    /**
     * PingUtils.ping stores milliseconds here, computed from System.nanoTime deltas.
     */
    public float timeTaken;
    public String fullString;
    public String result;

    public PingResult(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getError() {
        return error;
    }

    public float getTimeTaken() {
        return timeTaken;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isReachable() {
        return reachable;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "ia=" + address +
                ", isReachable=" + reachable +
                ", error='" + error + '\'' +
                ", timeTaken=" + timeTaken +
                ", fullString='" + fullString + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
