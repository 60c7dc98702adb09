/*
 * Gives each speed test transfer thread a shared byte counter and a stop flag. The transfer's run
 * adds bytes with addBytes and polls isStopped, while SpeedTestTask drains the counter with
 * takeBytes each interval and ends the transfer with interrupt and cleanup.
 */
package com.zentebex.dignosis.speedtest;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the speed test transfers. A transfer adds the bytes it moves, and SpeedTestTask takes
 * them once per interval, so each take holds the bytes moved since the previous one.
 */
public abstract class SpeedTestThread extends Thread {

    /**
     * Atomic because the transfer adds from its own thread while takeBytes reads from another.
     */
    private final AtomicLong bytes = new AtomicLong();
    /**
     * Volatile so the run sees a stop that was set from another thread.
     */
    private volatile boolean stopped = false;

    protected final void addBytes(long count) {
        bytes.addAndGet(count);
    }

    /**
     * Returns the bytes moved since the last call and starts counting again from zero, in one
     * atomic step, so no byte is counted twice or lost between two takes.
     */
    public long takeBytes() {
        return bytes.getAndSet(0);
    }

    /**
     * SpeedTestTask runs the thread as a task of its executor, so the run happens on a pool thread:
     * the flag tells that run to stop, whichever thread it is on.
     */
    @Override
    public void interrupt() {
        stopped = true;
        super.interrupt();
    }

    /**
     * True once interrupt() was called, or when the thread doing the run was interrupted (the
     * executor's shutdownNow() interrupts its pool threads).
     */
    protected final boolean isStopped() {
        return stopped || Thread.currentThread().isInterrupted();
    }

    /**
     * Stops the transfer and releases what it holds. SpeedTestTask calls it on the main thread.
     */
    public abstract void cleanup();
}
