/*
 * Runs a timed transfer test as an AsyncTask. doInBackground starts threadCount FtpTransferThread
 * workers on a pool, then blocks for a given number of seconds. Meanwhile a Runnable on the
 * main-looper Handler sums the workers' byte counts every intervalMillis and passes the total to
 * onProgressUpdate, which forwards it to a weakly held SpeedTestCallback. On completion or
 * cancellation, release() stops the updater, pool and workers and nulls them. The callback then
 * gets onSuccess or onAborted, followed by onFinished.
 */
package com.zentebex.dignosis.speedtest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SpeedTestTask extends AsyncTask<String, Float, Void> {

    private final int threadCount;
    private final boolean isDownload;
    private WeakReference<SpeedTestCallback> listenerRef;
    private ExecutorService executor;
    private Handler handler;
    /**
     * The tick period for progress reports; each report is the sum of what the workers return from
     * takeBytes() at that tick.
     */
    private long intervalMillis = 1000L;
    private Runnable speedUpdater;
    /**
     * Filled on the background thread in doInBackground and read by speedUpdater on the main
     * thread.
     */
    private List<SpeedTestThread> threads = new ArrayList<>();

    public String getTaskName() {
        return this.getClass().getSimpleName();
    }

    SpeedTestTask(SpeedTestCallback listener, int threadCount, boolean isDownload) {
        // Sums the per-thread byte counts and reports them once every interval.
        speedUpdater = new Runnable() {
            @Override
            public void run() {
                // After release() nulls these fields, the Runnable ends here and stops
                // rescheduling itself.
                if (threads != null && threads.size() > 0 && handler != null && speedUpdater != null) {
                    float totalBytes = 0;

                    StringBuilder speedLog = new StringBuilder();

                    for (int i = 0; i < SpeedTestTask.this.threadCount; i++) {
                        if (threads != null && threads.size() > i) {
                            float bytes = threads.get(i).takeBytes();
                            speedLog.append(NetworkUtils.formatBandwidth(bytes, true)).append(", ");
                            totalBytes += bytes;
                        }
                    }
                    // Called directly rather than through publishProgress; this Runnable already
                    // runs on the main looper, so the listener is called on the main thread.
                    onProgressUpdate(totalBytes);

                    // Reposting itself makes the update repeat until removeCallbacks runs in
                    // release().
                    handler.postDelayed(this, intervalMillis);
                    String currentSpeed = NetworkUtils.formatBandwidth(totalBytes, true);
                    Logger.logInfo("speedLog", "currentSpeed=" + currentSpeed + ", Log: " + speedLog);
                }
            }
        };
        this.threadCount = threadCount;
        this.listenerRef = new WeakReference<>(listener);
        this.handler = new Handler(Looper.getMainLooper());
        this.isDownload = isDownload;

    }

    private void stopThreads() {
        if (threads != null && threads.size() > 0) {
            try {

                for (SpeedTestThread thread : threads) {
                    try {
                        thread.cleanup();
                    } catch (Exception e) {
                        Logger.logError(false, e);
                    }
                }
                threads.clear();

            } catch (Exception e) {
                Logger.logError(false, e);
            }
        }
    }

    @Override
    protected Void doInBackground(String... path) {

        // With threadCount 4 the pool has 8 threads, and 4 workers are submitted below.
        this.executor = Executors.newFixedThreadPool(threadCount * 2);
        String localDir = path[0];

        File dir = new File(localDir);
        if (!dir.exists())
            Logger.logInfo("CACHE", localDir + " " + (dir.mkdirs() ? "created " : "can't create"));


        for (int i = 0; i < threadCount; i++) {

            SpeedTestThread thread = new FtpTransferThread(i, isDownload, localDir, path[2]);
            thread.setPriority(Thread.MAX_PRIORITY);
            if (threads != null &&
                    executor != null) {
                threads.add(thread);

                executor.execute(thread);
            }
            try {
                // Starts are spaced 100 ms apart, so with 4 workers the first progress tick is
                // posted after about 400 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.logError(false, e);
                // Kept, so the wait below ends at once and the threads are interrupted.
                Thread.currentThread().interrupt();
            }
        }

        if (handler != null) {
            // Removing first keeps a single updater chain scheduled.
            handler.removeCallbacks(speedUpdater);
            handler.postDelayed(speedUpdater, intervalMillis);
        }

        try {
            // No shutdown has been requested, so this returns only after the full path[1] seconds
            // or on interrupt; that wait is the test's duration. shutdownNow then interrupts the
            // pool's running workers.
            executor.awaitTermination(Long.parseLong(path[1]), TimeUnit.SECONDS);
            if (executor != null)
                executor.shutdownNow();
        } catch (InterruptedException e) {
            Logger.logError(false, e);
            return null;
        } finally {
            // Runs even after an interrupt. An index past the list's end throws, and that
            // exception is only logged.
            if (threads != null) {
                for (int i = 0; i < threadCount; i++) {
                    try {
                        threads.get(i).interrupt();
                    } catch (Exception e) {
                        Logger.logError(false, e);
                    }
                }
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Workers and the updater stop before the listener hears of the result.
        release();

        // handle listener
        if (this.listenerRef != null) {
            SpeedTestCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onSuccess(this.isDownload);
                listener.onFinished(this.isDownload);
            }
            // Clearing and nulling the reference means the listener gets at most one final pair of
            // calls.
            this.listenerRef.clear();
        }
        this.listenerRef = null;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        Logger.logInfo("SpeedTestTask.onProgressUpdate", Arrays.toString(values));
        //holds listener
        if (this.listenerRef != null) {
            SpeedTestCallback listener = listenerRef.get();
            if (listener != null) listener.onProgress(this.isDownload, values);
        }
    }

    public void release() {
        if (handler != null && speedUpdater != null) {
            handler.removeCallbacks(speedUpdater);
        }
        if (executor != null) executor.shutdownNow();
        stopThreads();
        this.threads = null;
        this.executor = null;
        this.speedUpdater = null;
        this.handler = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        release();
        // handle listener
        if (this.listenerRef != null) {
            SpeedTestCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onAborted(this.isDownload);
                listener.onFinished(this.isDownload);
            }
            this.listenerRef.clear();
        }
        this.listenerRef = null;
    }

    /**
     * Calls come as onProgress on each tick, then either onSuccess or onAborted, then onFinished.
     */
    interface SpeedTestCallback {
        void onSuccess(boolean isDownload);

        void onAborted(boolean isDownload);

        void onProgress(boolean isDownload, Float... bytes);

        void onFinished(boolean isDownload);
    }

}
