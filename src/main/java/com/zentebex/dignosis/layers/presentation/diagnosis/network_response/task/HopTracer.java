/*
 * Traces the route to one host by pinging it with a TTL that grows by one per probe, collecting
 * each reply that names a hop, until the host itself answers, the TTL limit is reached or the time
 * budget runs out. collectHops calls itself once per probe, and every level appends to and returns
 * the same hops list. buildRequest advances the shared ttl counter on each call, so any extra call
 * skips a TTL in the trace.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.task;

import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingRequest;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingResponse;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.PingExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HopTracer {


    /**
     * Starts at 0 so the first buildRequest sends TTL 1.
     */
    private int ttl = 0;
    private final List<PingResponse> hops = new ArrayList<>();
    private final String host;
    private final long startTime;
    private final float timeoutSeconds;
    private final int maxTtl;

    HopTracer(String host, float timeoutSeconds) {
        this.host = host;
        this.startTime = System.currentTimeMillis();
        this.timeoutSeconds = timeoutSeconds;
        // Read once per tracer; 30 when the preference is absent.
        this.maxTtl = AppPreferences.getInstance().getInt("network_response_max_ttl", 30);
    }

    private boolean isTimedOut() {
        long elapsedMillis = System.currentTimeMillis() - startTime;
        // toSeconds truncates, so with a 2.0 second budget 1999 ms counts as 1 and the trace goes
        // on until 2000 ms.
        long elapsedTime = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
        return elapsedTime >= timeoutSeconds;
    }

    public PingRequest buildRequest() {
        PingRequest pingRequest = new PingRequest();
        pingRequest.setHost(host);
        pingRequest.setTimeout(500L);
        pingRequest.setCount(4);
        pingRequest.setTtl(++ttl);
        return pingRequest;
    }

    /**
     * Pings the host with a growing TTL until it answers, the TTL limit is reached or time runs out.
     */
    List<PingResponse> collectHops() {
        if (isTimedOut()) {
            Logger.logWarning("getHopes", "REQUEST_TIME_OUT");
            return hops;
        }
        // Checked before buildRequest increments. With the default maxTtl of 30, ttl 30 stops, so
        // the last probe sent uses TTL 30.
        if (ttl >= maxTtl) {
            return hops;
        }
        PingRequest pingRequest = buildRequest();
        // A null response or a null host still uses up the TTL that buildRequest just advanced;
        // the recursion then tries the next TTL.
        PingResponse response = PingExecutor.ping(pingRequest, false);
        if (response != null) {
            Logger.logInfo("getHopes", PingExecutor.toDisplayString(response) + " for " + pingRequest.toString());
            String hop = response.getHost();
            if (hop != null) {
                hops.add(response);
                // Only a successful reply whose host equals the target string ends the trace
                // early; a failed reply from the target keeps the trace going.
                if (hop.equals(host) && response.isSuccess()) {
                    return hops;
                }
                // Unanswered hops after the first are shown as "*"
                if (!response.isSuccess()) {
                    final int index = hops.size() - 1;
                    if (index > 0) {
                        response.setHost("*");
                        hops.set(index, response);
                    }
                }
                collectHops();
            } else {
                collectHops();
            }
        } else {
            collectHops();
        }

        // Every recursion level returns this same list instance.
        return hops;
    }
}
