/*
 * Runs a two-phase route probe to one host as an Android AsyncTask. In the background,
 * doInBackground submits one HopRequestTask per TTL from 1 to the configured maximum to a thread
 * pool, and each task stores the host that answered its TTL-limited ping in the shared hops array
 * under that TTL. After that pool is stopped, the hops are cut down to one per host, re-keyed by
 * each response's TTL and, unless skipped, padded up to 30 keys. runPingIterations then pings each
 * named hop once per iteration on a second pool, paced by iterationDelay and stopped at the
 * overall timeout. Results reach a weakly held TraceListener, and the pool and hops are released
 * when the task ends or is cancelled.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingRequest;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.PingResponse;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.TraceListener;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.PingExecutor;
import com.zentebex.dignosis.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class HopPingTask extends AsyncTask<Void, PingResponse, Void> {

    /**
     * Status string given to the listener's onCancelled; it starts as TIME_OUT and can be replaced
     * with setTimeoutStatus before cancellation.
     */
    protected String timeoutStatus = "TIME_OUT";

    // The length of time to keep excess idle threads waiting for a new task.
    private static final int TIMEOUT_SECS = 60;

    private final String host;
    /**
     * Overall time budget in milliseconds; runPingIterations truncates it to whole seconds, so
     * 2500 becomes 2 and anything under 1000 becomes 0.
     */
    private final long timeout;
    private final long iterations;
    /**
     * Target length of one iteration in milliseconds; the loop sleeps for whatever part of it
     * submitting the pings did not use.
     */
    private final long iterationDelay;
    /**
     * Milliseconds that doInBackground waits on the hop discovery pool before stopping it.
     */
    private final long shutdownTimeout;
    /**
     * Packet size for the iteration pings; the hop discovery requests use a fixed 64.
     */
    private final int packetSize;

    /**
     * Held weakly so the task does not keep the listener alive; once the listener is collected,
     * callbacks are dropped. Set to null after completion or cancellation.
     */
    private WeakReference<TraceListener> listener;

    /**
     * Hop responses keyed by hop number; values may be null for hops that gave no response or were
     * added as padding. Pool threads write it during discovery, and clearHops sets it to null at
     * the end.
     */
    private SparseArray<PingResponse> hops = null;
    private boolean skipHopPadding = false;

    /**
     * Pool for the current phase. runPingIterations replaces it and shutdownPool sets it to null,
     * so each user checks for null or shutdown first.
     */
    private ThreadPoolExecutor executor;

    public HopPingTask(String host, long timeout, long shutdownTimeout, int packetSize, long iterations, long iterationDelay, long maxSeconds, boolean skipHopPadding, TraceListener listener) {
        this.host = host;
        this.timeout = timeout;
        this.iterations = iterations;
        this.packetSize = packetSize;
        this.hops = new SparseArray<>();
        this.iterationDelay = iterationDelay;
        this.skipHopPadding = skipHopPadding;
        this.shutdownTimeout = shutdownTimeout;

        this.listener = new WeakReference<>(listener);

        // Builds the discovery pool up front; inside createPool its thread counts come from the
        // processor count plus a random extra.
        this.executor = createPool((AppPreferences.getInstance().getInt("network_response_max_ttl", 30) * 2), "FindHopsPool");
    }

    /**
     * Builds an iteration ping with TTL -1, unlike the discovery requests, which set the TTL to
     * the hop number, and tags it with the iteration and hop position for logging.
     */
    private PingRequest createRequest(int iteration, String host, int hop) {
        PingRequest request = new PingRequest();
        request.setTtl(-1);
        request.setHop(hop);
        request.setHost(host);
        request.setIteration(iteration);
        request.setPacketSize(packetSize);
        request.setTimeout(1);
        return request;
    }

    /**
     * Empties and drops hops. onPostExecute calls this right after onComplete, so a listener that
     * keeps the array it was given finds it empty afterwards.
     */
    private void clearHops() {
        if (this.hops != null) {
            this.hops.clear();
        }
        this.hops = null;
    }

    /**
     * Logs the executor's counters and returns its completed task count, or -1 when the executor
     * is null; waitForCompletion relies on that -1 to end its loop. The value logged as active
     * threads is getTaskCount, the total of tasks ever scheduled.
     */
    private long logPoolStats(ThreadPoolExecutor executor) {
        long completedTasks = -1;
        if (executor != null) {
            long activeThreads = executor.getTaskCount();
            int poolSize = executor.getCorePoolSize();
            int maxPoolSize = executor.getMaximumPoolSize();
            int queueSize = executor.getQueue().size();
            completedTasks = executor.getCompletedTaskCount();

            Logger.logInfo(getTag() + ".completedTasks",
                    "pool size = " + poolSize
                            + ", max pool size = " + maxPoolSize
                            + ", active threads = " + activeThreads
                            + ", queued tasks = " + queueSize
                            + ", completed tasks = " + completedTasks);
            completedTasks = executor.getCompletedTaskCount();
        }
        return completedTasks;
    }

    /**
     * Builds a pool whose core size is the processor count and whose maximum is 2 to 11 higher;
     * for example, 8 processors and nextInt giving 3 make a maximum of 13. A random coin picks
     * either a plain pool or a GrowingThreadPool, and only the latter's thread names get the Grow
     * prefix.
     */
    private ThreadPoolExecutor createPool(int maxPoolSize, String poolName) {
        // Accept a task only into an empty queue, so the pool starts new threads instead of queueing
        BlockingQueue<Runnable> pingQueue = new LinkedBlockingQueue<Runnable>() {
            private static final long serialVersionUID = -6903933921423432194L;

            @Override
            public boolean offer(@NonNull Runnable r) {
                // ThreadPoolExecutor adds a non-core thread only when offer fails, so refusing
                // whenever a task is already waiting makes the pool grow toward its maximum
                // instead of queueing.
                return size() == 0 && super.offer(r);
            }
        };

        int corePoolSize = Runtime.getRuntime().availableProcessors();
        int extraThreads = new Random().nextInt(10) + 2;
        // configure a growing or static cached thread pool executor
        ThreadPoolExecutor pool;

        boolean isStatic = new Random().nextBoolean();

        if (isStatic) {
            pool = new ThreadPoolExecutor(corePoolSize, corePoolSize + extraThreads,
                    TIMEOUT_SECS, TimeUnit.SECONDS, pingQueue);
        } else {
            pool = new GrowingThreadPool(corePoolSize, corePoolSize + extraThreads,
                    TIMEOUT_SECS, TimeUnit.SECONDS, pingQueue);
        }
        String name = poolName;
        if (pool instanceof GrowingThreadPool) {
            name = "Grow" + name;
        }

        // Lets even core threads exit after TIMEOUT_SECS of idleness, so an unused pool holds no
        // threads.
        pool.allowCoreThreadTimeOut(true);
        pool.setThreadFactory(new ThreadNamer().setPrefix(name).buildThreadFactory(pool));
        // Tasks rejected because the pool is at its maximum are queued with put, which bypasses
        // the overridden offer. The queue has no set capacity, so they wait in the queue instead
        // of being dropped.
        pool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    // this will block if the queue is full
                    pingQueue.put(r);
                } catch (Exception e) {
                    Logger.logError(false, e);
                    // Restores the interrupt flag cleared by the failed put, so the submitting
                    // thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        });

        return pool;
    }

    /**
     * setPrefix must run before the factory creates threads, because each newThread call reads the
     * prefix at that moment; setPrefix rejects null.
     */
    private class ThreadNamer {
        private String prefix = null;

        private ThreadFactory buildThreadFactory(ThreadPoolExecutor executor) {

            // The counter is shared by all threads of one factory, so names run prefix-thread-1,
            // prefix-thread-2 and so on within each pool.
            AtomicLong threadId = new AtomicLong(1);

            return new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable runnable) {
                    Thread newThread = new Thread(runnable);
                    newThread.setName(prefix + "-thread-" + threadId.getAndIncrement());
                    Logger.logInfo("TraceRouteThreadFactory",
                            "thread name: " + newThread.getName() + ", pool size = " + executor.getCorePoolSize() + ", max pool size = " + executor.getMaximumPoolSize()
                                    + ", active threads = " + executor.getTaskCount() + ", queued tasks = " + executor.getQueue().size()
                                    + ", completed tasks = " + executor.getCompletedTaskCount());

                    return newThread;
                }
            };
        }

        ThreadNamer setPrefix(String prefix) {
            Objects.requireNonNull(prefix);
            this.prefix = prefix;
            return this;
        }
    }

    /**
     * Queues one PingRunnable unless the pool is gone or shut down, which happens after
     * cancellation or after waitForCompletion stops it; in that case the ping is skipped without
     * notice.
     */
    private void submitPing(ThreadPoolExecutor executor, int iteration, String node, int hop, int timeout) {

        if (executor == null || executor.isShutdown()) {
            return;
        }

        executor.execute(new PingRunnable(iteration, node, hop));
    }

    /**
     * Pings one known hop host for one iteration and publishes the result. It checks cancellation
     * and interruption both before and after the blocking ping, so a run stopped by shutdownNow or
     * by cancel publishes nothing.
     */
    private class PingRunnable implements Runnable {
        private int iteration = 0;
        private int hopLocation = 0;
        private String node;

        PingRunnable(int iteration, String node, int hopLocation) {
            this.node = node;
            this.iteration = iteration;
            this.hopLocation = hopLocation;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            String message = Thread.currentThread().getName() + " run node: " + node + ", iteration: " + iteration + ", hopLocation: " + hopLocation;

            Logger.logInfo("PingTask",
                    "start " + message);

            PingRequest request = createRequest(iteration, node, hopLocation);
            if(!isCancelled() && !Thread.currentThread().isInterrupted()) {

                Logger.logInfo(getTag() + ".PING_REQUEST", "Pinging... host: " + request.getHost() + ", iteration: " + iteration + ", hop: " + hopLocation);

                PingResponse pingResponse = PingExecutor.ping(request, true);

                if (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                    if (pingResponse != null) {
                        Logger.logInfo(getTag(), "Ping response for " + host + " at " + iteration + " request and pingResponse are " + (request.getHost().equalsIgnoreCase(pingResponse.getHost()) ? "matched" : "un matched")  +
                                ", [ " + PingExecutor.toDisplayString(pingResponse) + "]");
                        // Tags the response with the position runPingIterations used, which is an
                        // index into hops and not its key.
                        pingResponse.setHopLocation(hopLocation);
                        // publishHop calls the listener directly on this pool thread, not on the
                        // main thread.
                        publishHop(pingResponse);
                    } else {
                        Logger.logWarning(getTag(), "PingResponse isNull for " + request.toString());
                    }

                    long endTime = System.currentTimeMillis();
                    long total = endTime - startTime;

                    Logger.logInfo("PingTask",
                            "end " + message
                                    + ", time: " + (total / 1000.0f) + " seconds"
                    );
                } else {
                    Logger.logInfo(getTag(), String.format("response but isInterrupted[%b], isCancelled[%b]", Thread.currentThread().isInterrupted(), isCancelled()));
                }
            } else {
                Logger.logInfo(getTag(), String.format("can't response dur to isInterrupted[%b], isCancelled[%b]", Thread.currentThread().isInterrupted(), isCancelled()));
            }

        }
    }

    /**
     * Finds the host at one TTL with a TTL-limited ping and stores the response in hops under that
     * TTL.
     */
    private class HopRequestTask implements Runnable {

        private int hopLocation = 0;

        HopRequestTask(int hopLocation) {
            this.hopLocation = hopLocation;
        }

        private PingRequest newRequest(int hopLocation) {
            PingRequest request = new PingRequest();
            request.setHost(host);
            request.setTimeout(1);
            request.setPacketSize(64);
            request.setTtl(hopLocation);
            return request;
        }

        /**
         * Returns the ping response, with its host replaced by * when that host is not yet in hops
         * and the reply has no ICMP; in that case it first retries once. Returns null when
         * clearHops has dropped hops. The lock here is only this task object, so separate hop
         * tasks do not exclude each other in this method.
         */
        private synchronized PingResponse resolveHop(PingRequest request, boolean retry) {
            PingResponse hopResponse = PingExecutor.ping(request, false);
            if (hopResponse != null) {
                Logger.logInfo(getClass().getSimpleName(), PingExecutor.toDisplayString(hopResponse) + " for " + request.toString());

                String newHop = hopResponse.getHost();
                if (newHop != null) {
                    if (hops == null) {
                        return null;
                    }

                    boolean hopExists = false;
                    // Looks for the replying host among hops already stored by other hop tasks; a
                    // host seen before is accepted even without ICMP.
                    for (int i = 0; i < hops.size(); i++) {
                        PingResponse savedHop = getHop(i);
                        if (savedHop != null) {
                            String savedHost = savedHop.getHost();
                            if (StringUtils.isNotEmpty(savedHost) && savedHost.equals(newHop)) {
                                hopExists = true;
                                break;
                            }
                        }
                    }

                    if (!hopExists && !hopResponse.hasIcmp()) {
                        // The retry passes false, so a hop is pinged at most twice; for example,
                        // an unseen host with no ICMP on both tries ends up as *.
                        if (retry && !isCancelled()) {
                            Logger.logWarning(getClass().getSimpleName(), "Retrying for " + request.toString());
                            return resolveHop(request, false);
                        } else {
                            hopResponse.setHost("*");
                        }
                    }
                    return hopResponse;
                }
            } else {
                Logger.logWarning(getTag(), "PingResponse isNull for " + request.getHost() + "(" + hopLocation + ")");
            }

            // Reached when the ping returned null or its host is null; both cases are passed on
            // unchanged.
            return hopResponse;
        }

        @Override
        public void run() {
            PingRequest request = newRequest(hopLocation);
            if (!isCancelled()) {
                PingResponse response = resolveHop(request, true);
                // The response is stored even when null or "*", so every attempted hop has a key.
                // All hop tasks share hops, so they store under one lock. A task still running when
                // shutdownPool stopped the pool stores nothing, as hops are then re-keyed and pinged.
                if (request != null && hops != null) {
                    try {
                        synchronized (HopPingTask.this) {
                            if (!Thread.currentThread().isInterrupted())
                                hops.put(hopLocation, response);
                        }
                    } catch (Exception e) {
                        Logger.logError(false, e);
                    }
                }
            }
        }
    }

    /**
     * Reads by position, not by key, and logs and returns null when the position is out of range.
     */
    private PingResponse getHop(int i) {
        try {
            return hops.valueAt(i);
        } catch (IndexOutOfBoundsException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Logs each entry as host(key), one per line; null entries are logged with their position
     * instead.
     */
    private void logHops() {
        StringBuilder hopsStringBuilder = new StringBuilder();
        for (int i = 0; i < hops.size(); i++) {
            PingResponse node = getHop(i);
            if (node != null) {
                hopsStringBuilder.append(node.getHost()).append("(").append(hops.keyAt(i)).append(")");
            } else {
                hopsStringBuilder.append("hop not found at ").append(i);
            }
            hopsStringBuilder.append("\n");
        }

        Logger.logInfo(getTag(), "current host: " + this.host + ", hops: " + hopsStringBuilder);
    }

    /**
     * Runs on the background thread, and the second argument to onIterationTimeout is always 0
     * here.
     */
    private void onTimeout(int iteration, long timePassed) {
        Logger.logWarning(getTag(), "Timeout at " + iteration + " iteration (" + timePassed + "s)");
        if (listener != null) {
            TraceListener listener = this.listener.get();
            if (listener != null) {
                listener.onIterationTimeout(iteration, 0);
            }
        }
    }

    /**
     * Pings each named hop once per iteration on a fresh pool, publishes * for empty hops, paces
     * iterations by iterationDelay and stops early at the overall timeout. It then waits for the
     * submitted pings through waitForCompletion and stops the pool with whatever time is left. It
     * needs the re-keyed hops from doInBackground and must run off the main thread, because it
     * sleeps.
     */
    private void runPingIterations() throws Exception {

        String tag = getTag() + ".parallelHopPing";
        logHops();

        int hopsSize = hops.size();
        long totalTasks = iterations * hopsSize;

        final long PING_ITERATION_TIMEOUT = 100;
        // Total time budget for all iterations; for example, 10 iterations with a 1000 ms delay
        // give 10000 ms, which shrinks by the time spent in each iteration.
        long remainingIterationInterval  = iterationDelay * iterations, startTime =System.currentTimeMillis();
        long timeoutSecs = TimeUnit.MILLISECONDS.toSeconds(this.timeout);

        long timePassed = 0, iterationCompletedIn, iterationInterval = iterationDelay, threadSleepTime;

        int poolSize = (int) totalTasks;

        // A fresh pool is needed because shutdownPool in doInBackground stopped and dropped the
        // discovery pool.
        executor = createPool(poolSize, "PingHopsPool");

        long iterationsStartTime = System.currentTimeMillis();

        Logger.logInfo(tag, "MTR iterations hops(" + hopsSize
                + ") remainingIterationInterval: " + remainingIterationInterval
                + ", iterationInterval: " + iterationInterval);

        int iteration;
        for (iteration = 1; iteration <= iterations; iteration++) {
            // Checked once per iteration. A cancel returns without waiting for queued pings or
            // stopping the pool; onCancelled does that later.
            if (isCancelled()) {
                Logger.logWarning(tag, "canceled at " + iteration);
                return;
            }

            long startIterationTime = System.currentTimeMillis();

            Logger.logInfo(getTag(), startIterationTime + " starting iteration no " + iteration);

            // hopLocation is a 0-based position in hops, not a hop key.
            for (int hopLocation = 0; hopLocation < hopsSize; hopLocation++) {

                if (hops.size() < hopLocation) {
                    Logger.logWarning(tag, "hop size(" + hops.size() + ") less than hopLocation(" + hopLocation + ")");
                    break;
                }

                // Takes the key at this position and looks it up again, which yields the value at
                // that position; with keys 1, 3 and 5, position 1 reads key 3.
                PingResponse hop = hops.get(hops.keyAt(hopLocation));
                if (hop == null || hop.getHost() == null) {
                    // Null entries, from padding or failed discovery, are reported as * without a
                    // ping.
                    publishEmptyHop(hopLocation, "*");
                    continue;
                }

                if(!hop.getHost().equals("*")){

                    int hopTimeOut = 5;

                    // Uses the longer value for the last fifth of iterations. With 10 iterations,
                    // iteration 8 gives (10 - 8) / 10 = 0.2, so iterations 8 to 10 get 10, while
                    // iteration 7, at 0.3, keeps 5.
                    if(((float)(iterations-iteration)/ (float) iterations) <= 0.20){
                        hopTimeOut = 10;
                    }

                    submitPing(executor, iteration, hop.getHost(), hopLocation, hopTimeOut);

                    Logger.logInfo(getTag(), "pinging to host: " + hop.getHost());
                } else {
                    publishEmptyHop(hopLocation, hop.getHost());
                }
            }

            long endIterationTime = System.currentTimeMillis();
            iterationCompletedIn = endIterationTime - startIterationTime;

            try {
                Logger.logInfo(getTag(), endIterationTime + " waiting starts for " + iterationInterval + " ms " +
                        "at iteration " + iteration +
                        ", iterations completed in " + (System.currentTimeMillis() - startIterationTime));
                // Pings run on the pool, so this sleep paces submission rather than completion. It
                // sleeps for iterationDelay minus the submission time, for example 1000 - 30 = 970
                // ms, not for the adjusted iterationInterval.
                Thread.sleep(Math.max(0L, iterationDelay - iterationCompletedIn));
            } catch (InterruptedException e) {
                // An interrupt only shortens this sleep; the flag is cleared and the loop carries
                // on.
                Logger.logError(false, e);
            }
            threadSleepTime = (System.currentTimeMillis() - endIterationTime);
            // Worked example: from 10000 ms, an iteration that took 30 ms to submit and slept 970
            // ms leaves 9000.
            remainingIterationInterval = (remainingIterationInterval - threadSleepTime - iterationCompletedIn);
            long remainingIterationCount = iterations - iteration;

            iterationInterval = PING_ITERATION_TIMEOUT;
            if(remainingIterationCount > 0) {
                // Spreads the remaining budget over the remaining iterations with a floor of 100
                // ms, so 9000 ms over 9 iterations gives 1000; the value appears in the log lines.
                long newIterationTimeout = remainingIterationInterval/remainingIterationCount;
                iterationInterval = newIterationTimeout > PING_ITERATION_TIMEOUT ?
                        newIterationTimeout : PING_ITERATION_TIMEOUT;
            }

            timePassed = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - iterationsStartTime);

            Logger.logInfo(tag, "iteration: " + String.format(Locale.getDefault(), "%02d", iteration)
                    + ", pingCompleted: " + String.format(Locale.getDefault(), "%02dms", iterationCompletedIn)
                    + ", time passed: " + String.format(Locale.getDefault(), "%02ds", timePassed) +
                    ", threadWaitCompletedAt: " + threadSleepTime +
                    ", iterationInterval: " + iterationInterval +
                    ", remainingTotalInterval: " + remainingIterationInterval
            );

            // timePassed counts whole seconds from the start of the first iteration; when
            // timeoutSecs is 0, this stops the loop after the first iteration.
            if (timePassed >= timeoutSecs) {
                onTimeout(iteration, timePassed);
                break;
            }
        }

        Logger.logInfo(tag,
                "MTR completed iterations in "
                        + ((System.currentTimeMillis() - startTime) / 1000.0f) + " seconds");

        // Caps the poll count at the hop count rounded down to a multiple of five: 30 hops give
        // 30, 12 give 10, and 4 give 0. With 0, waitForCompletion stops the pool at its first poll
        // unless nothing has completed yet.
        int defaultTimeout = (int)Math.floor(hopsSize / 5.0) * 5;
        // After a full run, iteration holds iterations + 1, so it is capped at iterations. After a
        // timeout it holds the iteration that timed out.
        long waitTime = waitForCompletion(executor, hopsSize * (int) Math.min(iteration, iterations), 1, defaultTimeout, 90) * 1000L;

        // wait for the rest of the timeout before shutting down
        long endTimeout = timeoutSecs - timePassed - TimeUnit.MILLISECONDS.toSeconds(waitTime);
        // The time left until the overall timeout is passed on to shutdownPool in milliseconds.
        // When nothing is left, the pool is stopped at once.
        if(endTimeout > 0) {
            shutdownPool(TimeUnit.SECONDS.toMillis(endTimeout));
        } else {
            shutdownPool(0);
        }

        Logger.logInfo(tag, String.format(Locale.getDefault(), "MTR took %.2fs, thread sleep time: %02d, endTimeout: %d, defaultTimeout[%d]",
                ((System.currentTimeMillis() - startTime) / 1000f), waitTime, endTimeout, defaultTimeout));
    }

    /**
     * Posts one discovery task; once shutdownPool has run, further hop requests are dropped.
     */
    private void submitHopRequest(int hopLocation) {
        if(executor != null && !executor.isShutdown()) {
            executor.execute(new HopRequestTask(hopLocation));
        }
    }

    /**
     * Reports a hop that has no host to ping as a bare response carrying only the host string and
     * the position.
     */
    private void publishEmptyHop(int hop, String node){

        PingResponse pingResponse = new PingResponse();
        pingResponse.setHost(node);
        pingResponse.setHopLocation(hop);
        publishHop(pingResponse);

        Logger.logInfo(getTag(), "publishEmptyNode hopLocation = [" + hop + "], node = ["
                + node + "]");
    }

    /**
     * Calls the listener on the current thread, which for PingRunnable and runPingIterations is
     * not the main thread; a missing or collected listener is ignored.
     */
    private void publishHop(PingResponse pingResponse){
        if (this.listener != null) {
            TraceListener listener = this.listener.get();
            if (listener != null) {
                listener.onNodeUpdate(host, pingResponse);
            }
        }
    }

    @NonNull
    final protected String getTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Waits up to the given timeout, then shuts the pool down and drops it.
     */
    private void shutdownPool(long shutdownTimeout) {

        if (this.executor == null) {
            return;
        }

        // awaitTermination returns early only once the pool has terminated, which needs an earlier
        // shutdownNow such as the one in waitForCompletion; otherwise it waits the full timeout.
        // Clearing the list that shutdownNow returns drops the tasks still queued.
        try {
            // give running tasks up to the timeout to finish
            this.executor.awaitTermination(shutdownTimeout, TimeUnit.MILLISECONDS);
            if(this.executor != null) {
                // shutdownNow interrupts the running hop and ping tasks, which makes them skip
                // storing or publishing.
                this.executor.shutdownNow().clear();
            }
        } catch (InterruptedException e) {
            Logger.logWarning(getTag(), e.toString());
            if(this.executor != null) {
                this.executor.shutdownNow().clear();
            }
            // Restores the calling thread's interrupt flag, which the InterruptedException
            // cleared.
            Thread.currentThread().interrupt();
        }
        // Dropping the pool turns later submitPing and submitHopRequest calls into no-ops and lets
        // a second shutdownPool return at once.
        this.executor = null;

        Logger.logInfo(getTag(), "Terminated");
    }

    /**
     * Raises its core size as tasks are submitted, so each new task gets its own thread up to the
     * maximum instead of waiting in the single-slot queue, and lowers it as tasks finish.
     * activeTasks counts tasks passed to execute minus tasks that have finished running.
     */
    private class GrowingThreadPool extends ThreadPoolExecutor {

        private int coreSize = 0;
        private int activeTasks = 0;

        GrowingThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                          TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            coreSize = corePoolSize;
        }

        private void updateCoreSize() {
            // Clamps the core size between the starting core size and the maximum; with core 4 and
            // maximum 9, 6 active tasks give 6 and 12 give 9.
            int poolSize = activeTasks < coreSize ? coreSize : activeTasks;
            if (poolSize > getMaximumPoolSize()) {
                poolSize = getMaximumPoolSize();
            }
            setCorePoolSize(poolSize);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // afterExecute runs on worker threads while execute runs on the caller, so the counter
            // changes under the pool's own lock.
            synchronized (this) {
                --activeTasks;
                updateCoreSize();
            }
        }

        @Override
        public void execute(Runnable r) {
            // Raised before super.execute so the pool sees the larger core size and starts a core
            // thread for this task.
            synchronized (this) {
                ++activeTasks;
                updateCoreSize();
            }
            super.execute(r);
        }
    }

    /**
     * Runs on the main thread after cancel, once doInBackground has returned. It reports
     * timeoutStatus, releases the listener, stops any pool at once and drops hops.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.listener != null) {
            TraceListener listener = this.listener.get();
            if (listener != null) {
                listener.onCancelled(timeoutStatus);
            }
            this.listener.clear();
        }
        this.listener = null;
        shutdownPool(0);
        clearHops();

        Logger.logInfo(getTag(), "MTR cancelled for " + host);
    }

    /**
     * Runs on the main thread after doInBackground returns without cancellation. The listener gets
     * the live hops array, which clearHops empties right afterwards, and the first argument to
     * onComplete is always 0 here.
     */
    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (this.listener != null) {
            TraceListener listener = this.listener.get();
            if (listener != null) {
                listener.onComplete(0, this.hops);
            }
            this.listener.clear();
        }
        this.listener = null;

        shutdownPool(0);
        clearHops();

        Logger.logInfo(getTag(), "MTR completed for " + host);
    }

    /**
     * Forwards only the first value, on the main thread.
     */
    @Override
    protected void onProgressUpdate(PingResponse... values) {
        super.onProgressUpdate(values);
        if (this.listener != null) {
            TraceListener listener = this.listener.get();
            if (listener != null) {
                listener.onNodeUpdate(host, values[0]);
            }
        }
    }

    /**
     * Discovers the hops, reduces them to one per host, pads the keys and then runs the timed ping
     * iterations, all on the background thread. It returns early, with no iterations, on cancel or
     * when no hops remain.
     */
    @Override
    protected Void doInBackground(Void... unused) {

        int maxTtl = AppPreferences.getInstance().getInt("network_response_max_ttl", 30);

        long startTime = System.currentTimeMillis();

        Logger.logInfo(getTag(), "MTR start pinging hops");

        // Hops start at 1, so each discovery request's TTL equals its hop number.
        for (int hopLocation = 1; hopLocation <= maxTtl; hopLocation++) {

            submitHopRequest(hopLocation);

        }

        // The discovery pool is not shut down before this call, so it waits the full
        // shutdownTimeout and then interrupts tasks still running, which then store nothing.
        shutdownPool(shutdownTimeout);

        if (isCancelled()) {
            Logger.logWarning(getTag(), "doInBackground canceled after shutting down pool");
            return null;
        }

        HashMap<String, PingResponse> uniqueHops = new HashMap<>();
        // Walks hops in ascending key order, so each host keeps its lowest-TTL response; all *
        // hops collapse to one entry, as do all hops with a null host. Null values are skipped.
        for (int i = 0; i < hops.size(); i++) {
            PingResponse hopNode = getHop(i);
            if (hopNode != null) {
                if (!uniqueHops.containsKey(hopNode.getHost())) {
                    uniqueHops.put(hopNode.getHost(), hopNode);
                }
            }
        }

        // hops is rebuilt from the unique responses, keyed by each response's own TTL; if two
        // share a TTL, whichever the HashMap's unordered walk puts last wins.
        hops.clear();

        for (Map.Entry<String, PingResponse> node : uniqueHops.entrySet()) {
            PingResponse nodeValue = node.getValue();
            hops.put(nodeValue.getTtl(), nodeValue);
        }

        uniqueHops.clear();

        // Sets every key from 1 to 30 that holds no response to null, so every hop up to 30 has
        // a key. The lowest existing key and every other found hop keep their responses.
        if (!skipHopPadding) {
            int firstKey = -1;
            if (hops.size() > 0) {
                firstKey = hops.keyAt(0);
            }
            for (int i = 1; i <= 30; i++) {
                if (firstKey != i && hops.indexOfKey(i) < 0) {
                    hops.put(i, null);
                }
            }
        }

        // Only reachable when skipHopPadding is true, because the padding above always adds keys.
        if (hops.size() == 0) {
            // skip since no hops
            Logger.logWarning(getTag(), "no MTR hops found");
            return null;
        } else {
            Logger.logInfo(getTag(),
                    String.format(
                            Locale.getDefault(),
                            "MTR hops in %.2fs, counter[%d], size[%d]",
                            ((System.currentTimeMillis() - startTime) / 1000f), 1, hops.size()));
        }

        // Any exception from the iteration phase is logged, and the task still completes normally,
        // so onPostExecute runs.
        try {
            // ping hops key set
            runPingIterations();
        } catch (Exception e) {
            Logger.logException(e);
        }
        Logger.logInfo(getTag(),
                "MTR hops+ping completed in " + ((System.currentTimeMillis() - startTime) / 1000.0f)
                        + " seconds");
        return null;
    }

    /**
     * Polls the pool once a second and returns the poll counter, which the caller treats as
     * seconds waited. It stops when the completed count has not changed since the previous poll,
     * or it calls shutdownNow and stops once completion reaches completionPercentage or cnt
     * reaches maxCnt. totalTasks counts every hop in each iteration, including those published as
     * * without a ping.
     */
    private int waitForCompletion(ThreadPoolExecutor executor, int totalTasks, int cnt, int maxCnt, float completionPercentage) {

        long previousCompletedTasks = 0;
        long completedTasks;
        float percentageCompleted;
        float threadCompletionRatio;

        // logPoolStats returns -1 for a null pool, which ends the loop before any check.
        while((completedTasks = logPoolStats(executor)) >= 0) {
            // The percentage works out to completed / total * 100; with 30 tasks, 27 completed
            // give 90, which meets the caller's threshold.
            threadCompletionRatio = ((float)totalTasks - (float)completedTasks) / (float)totalTasks;
            percentageCompleted = 100.0f - (threadCompletionRatio * 100.0f);

            Logger.logInfo(getTag(), String.format(Locale.getDefault(), "totalTasks[%d], currentCompletedTasks[%d], percentageCompletedTasks[%.2f], counter[%d]", totalTasks, completedTasks, percentageCompleted, cnt));

            // On the first poll previousCompletedTasks is 0, so a pool that has completed nothing
            // yet ends the wait at once, without a shutdown.
            if(previousCompletedTasks == completedTasks) {
                Logger.logInfo(getTag(), String.format(Locale.getDefault(), "(same tasks) totalTasks[%d], currentCompletedTasks[%d], percentageCompletedTasks[%.2f], counter[%d]", totalTasks, completedTasks, percentageCompleted, cnt));
                break;
            }
            if(percentageCompleted >= completionPercentage || cnt >= maxCnt) {
                if(executor != null) {
                    executor.shutdownNow();
                }
                break;
            }
            try {
                // An interrupted sleep is not counted, so cnt grows only after a full second.
                Thread.sleep(1000);
                cnt++;
            } catch (InterruptedException e) {
                Logger.logError(false, e);
            }
            previousCompletedTasks = completedTasks;
        }

        logPoolStats(executor);

        return cnt;
    }

    /**
     * Sets the status that onCancelled later passes to the listener.
     */
    public void setTimeoutStatus(String status){
        this.timeoutStatus = status;
    }
}
