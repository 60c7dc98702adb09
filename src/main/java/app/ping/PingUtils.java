/*
 * Static ping helpers that always return a PingResult. pingSafely tries the external ping first.
 * On any non-interrupt failure it falls back to ping, which uses InetAddress.isReachable and
 * records reachability, elapsed time and an error text.
 */
package app.ping;

import java.io.IOException;
import java.net.InetAddress;

public class PingUtils {
    private PingUtils() {
    }

    public static PingResult ping(InetAddress address, PingOptions pingOptions) {
        PingResult pingResult = new PingResult(address);

        // A null address returns an unreachable result with no error text, before any network
        // call.
        if (address == null) {
            pingResult.reachable = false;
            return pingResult;
        }

        try {
            long start = System.nanoTime();
            // A null NetworkInterface lets the platform choose the interface. Both TTL and timeout
            // come from PingOptions, so the timeout is at least 1000 ms.
            boolean isReachable = address.isReachable(null, pingOptions.getTtl(), pingOptions.getTimeout());
            // Converts nanoseconds to milliseconds as a float; 2,500,000 ns becomes 2.5.
            pingResult.timeTaken = (System.nanoTime() - start)/ 1000000f;

            pingResult.reachable = isReachable;

            if (!isReachable)
                pingResult.error = "Timed Out";

        } catch (IOException e) {
            pingResult.reachable = false;
            pingResult.error = "IOException: " + e.getMessage();
        }

        return pingResult;

    }

    public static PingResult pingExternal(InetAddress address, PingOptions pingOptions) throws IOException, InterruptedException {
        return ExternalPing.ping(address, pingOptions);
    }

    /**
     * An interrupt yields an "Interrupted" result without retrying. Any other exception from the
     * external ping is answered by the isReachable-based ping.
     */
    public static PingResult pingSafely(InetAddress address, PingOptions pingOptions) {
        try {
            return pingExternal(address, pingOptions);
        } catch (InterruptedException ie) {
            PingResult pingResult = new PingResult(address);
            pingResult.reachable = false;
            pingResult.error = "Interrupted";
            return pingResult;
        } catch (Exception e) {
            return ping(address, pingOptions);
        }
    }
}
