/*
 * Immutable summary of a series of pings to one address. The caller passes the counts, the summed
 * time and the extremes, and the constructor derives the average and the packet-loss flag once.
 */
package app.ping;

import java.net.InetAddress;

public class PingStats {
    private final InetAddress address;
    private final long noPings;
    private final long packetsLost;
    private final float averageTimeTaken;
    private final float minTimeTaken;
    private final float maxTimeTaken;
    private final boolean hasPacketsLost;

    public PingStats(InetAddress address, long noPings, long packetsLost, float totalTime, float minTimeTaken, float maxTimeTaken) {
        this.address = address;
        this.noPings = noPings;
        this.packetsLost = packetsLost;
        // float divided by long gives float division. If noPings is 0, the result is NaN when
        // totalTime is 0 and Infinity otherwise, not an exception. Example: 30f / 4 = 7.5.
        this.averageTimeTaken = totalTime/noPings;
        this.minTimeTaken = minTimeTaken;
        this.maxTimeTaken = maxTimeTaken;
        // Cached so hasPacketsLost is true exactly when packetsLost is positive.
        hasPacketsLost = packetsLost > 0;
    }

    public InetAddress getAddress() {
        return address;
    }

    public float getAverageTime() {
        return averageTimeTaken;
    }

    public long getAverageTimeMillis() {
        // Multiplies by 1000 and truncates toward zero, so 0.0125 becomes 12 and 7.5 becomes 7500.
        return (long) (averageTimeTaken * 1000f);
    }

    public float getMaxTime() {
        return maxTimeTaken;
    }

    public long getMaxTimeMillis() {
        return (long) (maxTimeTaken * 1000f);
    }

    public float getMinTime() {
        return minTimeTaken;
    }

    public long getMinTimeMillis() {
        return (long) (minTimeTaken * 1000f);
    }

    public long getNoPings() {
        return noPings;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public boolean hasPacketsLost() {
        return hasPacketsLost;
    }

    @Override
    public String toString() {
        return "PingStats{" +
                "ia=" + address +
                ", noPings=" + noPings +
                ", packetsLost=" + packetsLost +
                ", averageTimeTaken=" + averageTimeTaken +
                ", minTimeTaken=" + minTimeTaken +
                ", maxTimeTaken=" + maxTimeTaken +
                '}';
    }
}
