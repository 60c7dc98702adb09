/*
 * Runs the system ping command as a child process for one host and turns its text output into a
 * PingResponse. The ping method builds the command, runs it and reads the output in one call.
 * startPingProcess and readPingOutput split the same work so the caller holds the process between
 * the two calls. Both reading paths stamp the request's start time, measure a fallback latency in
 * seconds while reading, then pass the whole output to buildResponse, which extracts host, time,
 * loss and iteration by string searching. Inside the reading paths, failures are logged and give a
 * null response rather than an exception.
 */
package com.zentebex.dignosis.util;

import android.support.annotation.NonNull;

import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingRequest;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public final class PingExecutor {
    /**
     * One packet with a one-second deadline. For example, TTL 5, size 56 and host h give "ping -c
     * 1 -s 56 -w 1 -t 5 h", while a TTL below 1 leaves out the -t option.
     */
    private static String formatPingCommand(PingRequest pingRequest) {
        String command = "";

        if (pingRequest.getTtl() >= 1) {
            command = String.format(Locale.getDefault(), "ping -c 1 -s %d -w 1 -t %d %s", pingRequest.getPacketSize(), pingRequest.getTtl(), pingRequest.getHost());
        } else {
            command = String.format(Locale.getDefault(), "ping -c 1 -s %d -w 1 %s", pingRequest.getPacketSize(), pingRequest.getHost());
        }

        return command;
    }

    private static PingResponse runPing(PingRequest request, String command, boolean isMtrMode) {
        PingResponse pingResponse = null;
        Process process = null;
        BufferedReader reader = null;

        // The start time is stored on the request itself, because both the latency below and
        // buildResponse read it from there.
        request.setPingStartedAt(System.currentTimeMillis());
        try {

            String line;
            StringBuilder output = new StringBuilder();
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            float latency = -1;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                // The time of the last "From" line read, an error or TTL-exceeded reply, becomes
                // the latency. Otherwise the latency is taken after the output ends. Either way it
                // is in seconds.
                if (line.contains("From") || line.contains("From".toLowerCase(Locale.getDefault()))) {
                    latency = (System.currentTimeMillis() - request.getPingStartedAt()) / 1000f;
                }
            }

            if (latency < 0f) {
                latency = (System.currentTimeMillis() - request.getPingStartedAt()) / 1000f;
            }

            // A command that prints nothing, or throws, leaves the response null.
            if (StringUtils.isNotEmpty(output.toString())) {
                pingResponse = buildResponse(request, output.toString(), latency, isMtrMode);
            }


        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

            if (process != null) {
                try {
                    // The process is destroyed even on success, so it never outlives this call.
                    process.destroy();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

        }


        return pingResponse;
    }

    /**
     * Execute ping request over the network
     */
    public static PingResponse ping(PingRequest pingRequest, boolean isMtrMode) {
        // A host of "*" stands for a hop with no known address, so no process is started and null
        // is returned.
        if (StringUtils.isNotEmpty(pingRequest.getHost()) && pingRequest.getHost().equals("*")) {
            return null;
        }

        PingResponse pingResponse = null;

        try {
            pingResponse = runPing(pingRequest, formatPingCommand(pingRequest), isMtrMode);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return pingResponse;
    }

    /**
     * Works like runPing but on a process the caller started and still owns, so it closes only the
     * reader and never destroys the process.
     */
    public static PingResponse readPingOutput(Process process, PingRequest request, boolean isMtrMode) {
        PingResponse pingResponse = null;
        BufferedReader reader = null;

        // The start time is reset here rather than at process start, so latency counts from when
        // reading begins.
        request.setPingStartedAt(System.currentTimeMillis());
        try {

            String line;
            float latency = -1;
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                if (line.contains("From") || line.contains("From".toLowerCase(Locale.getDefault()))) {
                    latency = (System.currentTimeMillis() - request.getPingStartedAt()) / 1000f;
                }
            }

            if (latency < 0f) {
                latency = (System.currentTimeMillis() - request.getPingStartedAt()) / 1000f;
            }

            if (StringUtils.isNotEmpty(output.toString())) {
                pingResponse = buildResponse(request, output.toString(), latency, isMtrMode);
            }


        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

        }


        return pingResponse;
    }


    /**
     * Format ping response to readable string
     */
    public static String toDisplayString(PingResponse pingResponse) {
        String display = "";
        boolean hasConnection = pingResponse.isSuccess();
        String host = pingResponse.getHost();
        String errorMessage = pingResponse.getErrorMessage();
        float receivedPacketSize = pingResponse.getReceivedPacketSize();
        float rtt = pingResponse.getRtt();
        int ttl = pingResponse.getTtl();
        if (hasConnection) {
            display += "Reply from " + host + ": bytes=" + receivedPacketSize + " time=" + rtt + "ms TTL=" + ttl;
        } else {
            display += "Error: " + errorMessage;
        }
        return display;
    }

    /**
     * Start a ping process
     */
    @SuppressWarnings("all")
    public static Process startPingProcess(PingRequest pingRequest) throws IOException {
        return Runtime.getRuntime().exec(formatPingCommand(pingRequest));
    }


    private static String extractHost(String response, boolean isMtrMode) {
        String host = "";
        if (response.contains("From")) {
            host = response.substring(response.indexOf("From") + 5);

            if (host.contains("(")) {
                host = host.substring(host.indexOf("(") + 1, host.indexOf(")"));
            } else {
                host = host.substring(0, host.indexOf("\n"));
                host = host.substring(0, host.contains(":") ? host.indexOf(":") : host.indexOf(" "));
            }

        } else if (isMtrMode) {
            host = response.substring(response.indexOf("(") + 1, response.indexOf(")"));
        }

        return host;
    }

    /**
     * "time=12.3 ms" gives "12.3". Output without "time=" gives an empty string.
     */
    private static String extractTime(String response) {
        String time = "";
        if (response.contains("time=")) {
            time = response.substring(response.indexOf("time=") + 5);
            time = time.substring(0, time.indexOf(" "));
        }

        return time;
    }

    @NonNull
    private static PingResponse buildResponse(PingRequest request, String response, float latency, boolean isMtrMode) {
        PingResponse pingResponse;
        long pingCompletedAt = System.currentTimeMillis();
        // Total loss counts as unreachable only when no TTL-exceeded reply appears, so an exceeded
        // hop still builds a success response.
        boolean isUnreachable = response.contains("100%") && !response.contains("exceed");
        if (isUnreachable) { // Error
            // The fallback latency is in seconds and is scaled to milliseconds for the response.
            pingResponse = new PingResponse(extractHost(response, isMtrMode), latency * 1000, request.getTtl(), false);
            pingResponse.setErrorMessage("Unreachable  AND/OR  exceed ping");
        } else {
            String time = extractTime(response);
            // Falls back to the measured latency, which is in seconds, as milliseconds.
            time = StringUtils.isNotEmpty(time) ? time : latency * 1000 + "";
            // The success path always extracts the host in MTR mode, so the header's parenthesised
            // address is used when no "From" line exists.
            pingResponse = new PingResponse(extractHost(response, true), Float.parseFloat(time), request.getTtl(), true);
            if (request.isDynamicPacketSize()) {
                int iterationNo = parseIterationNo(pingResponse.getHost(), response, request.getIteration());
                if (iterationNo > 0) {
                    pingResponse.setIteration(iterationNo);
                    // With dynamic packet sizes the iteration is recovered from the echoed size,
                    // and the packet size is set back to iteration times 16.
                    pingResponse.setPacketSize(iterationNo * 16);
                }
            } else {
                pingResponse.setIteration(request.getIteration());
            }

        }

        // Only a negative TTL reads the statistics section below. If the output has no "---" line,
        // lastIndexOf returns -1 and substring throws, which the calling method catches and logs.
        if (request.getTtl() < 0) {
            // Received size is reduced by the packet loss percentage from the statistics section
            String lossPacketSection = response.substring(response.lastIndexOf("---\n"), response.length());
            // "0 received, 50% packet loss" splits so that index 2 is " 50% packet loss". With
            // "+1 errors" or duplicates before it, the loss is the field that holds the "%".
            String[] lossPacketSplit = lossPacketSection.split(",");
            if (lossPacketSplit.length > 2) {
                String lossPercentSection = lossPacketSplit[2];
                for (String field : lossPacketSplit) {
                    if (field.contains("%"))
                        lossPercentSection = field;
                }
                int percentIndex = lossPercentSection.indexOf("%");
                // Starting at 1 drops the space after the comma, so " 50% packet loss" becomes
                // "50".
                lossPercentSection = lossPercentSection.substring(1, percentIndex);
                float lossPercent = Float.parseFloat(lossPercentSection);
                if (lossPercent > 0) {
                    // For example, 56 bytes with 50 percent loss gives a received size of 28.
                    pingResponse.setReceivedPacketSize(request.getPacketSize() - (lossPercent * request.getPacketSize() / 100));
                } else {
                    pingResponse.setReceivedPacketSize(request.getPacketSize());
                }
            }
            Logger.logInfo("populatePingResponse", response);
        }
        pingResponse.setPingCompletedAt(pingCompletedAt);
        pingResponse.setPingStartedAt(request.getPingStartedAt());
        // Replies and error lines from ping carry icmp_seq, so its absence means no packet result
        // was printed.
        pingResponse.setHasIcmp(response.contains("icmp_seq"));
        if (!pingResponse.hasIcmp()) {
            Logger.logWarning("populatePingResponse", "Error: " + response + " ttl: " + request.getTtl());
        }
        return pingResponse;
    }

    // The iteration number is the packet size between the parentheses divided by 16
    private static int parseIterationNo(String host, String response, int requestIterationNo) {
        int iterationNo = -1;
        if (response.contains("(") && response.contains(")")) {
            String section = response.substring(response.indexOf(")") + 2, response.lastIndexOf(")") + 1);
            String ipPacketSize = section.substring(0, section.indexOf("("));
            iterationNo = Integer.parseInt(ipPacketSize) / 16;

        }

        Logger.logInfo("setIterationNo", "host: " + host + ", requestIteration: " +
                requestIterationNo + ", responseIteration: " + iterationNo + " iterations are " + (iterationNo == requestIterationNo ? "matched" : "un matched"));

        return iterationNo;
    }

}
