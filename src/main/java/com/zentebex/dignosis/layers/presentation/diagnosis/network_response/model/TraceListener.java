package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model;

import android.util.SparseArray;

/**
 * Receives the progress of a HopPingTask.
 */
public interface TraceListener {

    /**
     * One ping response for a hop of the given host. Called on a worker thread.
     */
    void onNodeUpdate(String host, PingResponse nodeData);

    /**
     * The run finished. The hops array is emptied right after this call returns.
     */
    void onComplete(long tag, SparseArray<PingResponse> hops);

    /**
     * The run was cancelled, with the task's timeout status as message.
     */
    void onCancelled(String message);

    /**
     * Reports an iteration count; a send delay of 0 means the run timed out at that iteration.
     */
    void onIterationTimeout(int iterationCount, long sendDelay);
}
