/*
 * Runs one echo request through an external ping process and turns its merged output and exit code
 * into a PingResult. ping builds the command from PingOptions and reads every output line, keeping
 * the first reply line and the first router message. It then waits for the exit and takes
 * reachability, time and error from the exit code and those lines. parseTime pulls the reported
 * round trip out of the reply line. The class holds no state, so calls are independent.
 */
package app.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Pings through the system ping command (iputils output format) and parses its output.
 */
public class ExternalPing {
    private ExternalPing() {
    }

    /**
     * Sends one echo request with the options' TTL, waiting the options' timeout (whole seconds,
     * at least 1). Exit code 0 means a reply arrived, 1 no reply, anything else an error.
     */
    public static PingResult ping(InetAddress address, PingOptions pingOptions) throws IOException, InterruptedException {
        PingResult pingResult = new PingResult(address);

        // A null address returns at once with no process started, leaving time and error at
        // PingResult's defaults.
        if (address == null) {
            pingResult.reachable = false;
            return pingResult;
        }

        // Milliseconds become whole seconds by truncation: 2500 gives 2, and 500 gives 0, which is
        // then raised to 1.
        int timeoutSeconds = Math.max(1, pingOptions.getTimeout() / 1000);
        List<String> command = new ArrayList<>();
        command.add("ping");
        command.add("-c");
        command.add("1");
        command.add("-W");
        command.add(String.valueOf(timeoutSeconds));
        command.add("-t");
        command.add(String.valueOf(pingOptions.getTtl()));
        command.add(address.getHostAddress());

        long start = System.nanoTime();
        // Stderr is merged into stdout, so ping's own messages land in output and can become the
        // error text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        String replyLine = null;
        String fromLine = null;
        int exitCode;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                if (replyLine == null && line.contains(" bytes from ")) {
                    // "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms"
                    replyLine = line;
                } else if (fromLine == null && line.startsWith("From ")) {
                    // "From 10.0.0.1 icmp_seq=1 Time to live exceeded"
                    fromLine = line;
                }
            }
            // Waiting only after the stream reaches its end keeps ping from blocking on a full
            // output pipe.
            exitCode = process.waitFor();
        } finally {
            // Only stops the process when reading or waiting failed; otherwise it has exited.
            process.destroy();
        }
        float elapsed = (System.nanoTime() - start) / 1000000f;

        pingResult.fullString = output.toString();

        if (exitCode == 0 && replyLine != null) {
            pingResult.reachable = true;
            pingResult.result = replyLine;
            float time = parseTime(replyLine);
            // A reply without a parsable time= falls back to the wall-clock time, which also
            // counts process start-up.
            pingResult.timeTaken = time >= 0 ? time : elapsed;
        } else {
            pingResult.reachable = false;
            pingResult.timeTaken = elapsed;
            if (exitCode == 1) {
                // No reply: a router's ICMP message names the reason, otherwise the wait ran out.
                pingResult.result = fromLine;
                pingResult.error = fromLine != null ? fromLine.replaceFirst("^From \\S+( icmp_seq=\\d+)?\\s*", "") : "Timed Out";
            } else {
                String message = output.toString().trim();
                pingResult.error = message.isEmpty() ? "ping exited with code " + exitCode : message;
            }
        }

        return pingResult;
    }

    /**
     * The milliseconds after "time=" in a reply line, or -1 when there are none.
     */
    private static float parseTime(String replyLine) {
        int index = replyLine.indexOf("time=");
        if (index < 0) {
            return -1;
        }
        // Skips the five characters of "time=". "time=0.045 ms" leaves "0.045 ms", which is cut at
        // the space to 0.045. "time=12ms" has no space and fails to parse, giving -1.
        String time = replyLine.substring(index + 5).trim();
        int end = time.indexOf(' ');
        if (end > 0) {
            time = time.substring(0, end);
        }
        try {
            return Float.parseFloat(time);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
