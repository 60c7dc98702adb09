/*
 * Base for background network scans run as an AsyncTask. configure sets the address range,
 * onPreExecute derives a thread count from it, and a subclass's doInBackground does the work on
 * the executor and publishes ScannedHost updates. The UI-thread hooks pass those updates, the
 * final results and a finish signal to a weakly held ScanCallback. Subclasses share a
 * MAC-to-host-name cache that cacheHostName fills and saveCache writes to cacheDir plus fileName,
 * one entry per line. After finish or cancel the callback reference is dropped, so no later event
 * reaches it.
 */
package com.zentebex.dignosis.scan.engine;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AbstractScanTask extends AsyncTask<Void, ScannedHost, ArrayList<HostInfo>> {
    protected final String separator = "@@@";
    protected final String cacheDir;
    protected final String fileName;
    protected final String tag = getClass().getName();
    /**
     * Once the referenced callback is collected, hasCallback turns false and events are skipped.
     */
    protected WeakReference<ScanCallback> callbackRef;
    protected ExecutorService executor;
    protected HashMap<String, String> cache;
    protected String broadcastAddress = "";
    protected String macAddress = "";
    protected long firstIp = 0;
    protected long lastIp = 0;
    protected long threadCount = 0;
    protected long localIp;

    public AbstractScanTask(ScanCallback callback, String cacheDir, String fileName) {
        cache = null;
        callbackRef = new WeakReference<>(callback);
        // Runs before configure, when firstIp and lastIp are both 0, so this first pool has one
        // thread; awaitShutdown and subclasses later create pools sized from the configured range.
        executor = Executors.newFixedThreadPool((int) ((lastIp - firstIp) + 1));
        this.cacheDir = cacheDir;
        this.fileName = fileName;
    }

    /**
     * Attempts a TCP connection to port 7 with a 150 ms timeout and discards the outcome,
     * reporting neither success nor failure.
     */
    public static void pingHost(String ipAddress) {
        Socket socket = new Socket();
        socket.setPerformancePreferences(1, 0, 0);
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(ipAddress, 7), 150);
            socket.close();
        } catch (IOException ignored) {
        }

    }

    private boolean hasCallback() {
        return callbackRef != null && callbackRef.get() != null;
    }

    /**
     * Empty names are dropped, and so is every name while cache is null, which is the case before
     * a subclass loads it and after saveCache.
     */
    protected final synchronized void cacheHostName(String hostName, String macAddress) {
        if (StringUtils.isNotEmpty(hostName)) {
            if (cache != null) {
                cache.put(macAddress, hostName);
            }
        }
    }

    @NonNull
    protected ScannedHost[] buildHostList() {
        List<HostInfo> list = NetworkUtils.readArpTable();
        ScannedHost[] hosts = new ScannedHost[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            HostInfo arp = list.get(i);
            ScannedHost host = new ScannedHost();
            host.ipAddress = arp.getIpAddress();
            host.macAddress = arp.getMacAddress();
            // Only IP, MAC and icon are set; hostName and vendor keep ScannedHost's defaults until
            // a name lookup fills them.
            host.iconResId = NetworkUtils.getInterfaceIcon(arp.getHostName());
            hosts[i] = host;
        }
        return hosts;
    }

    @Override
    protected void onPostExecute(ArrayList<HostInfo> arp) {
        if (hasCallback()) {
            ScanCallback callback = callbackRef.get();
            callback.onResultsReady(arp);
            callback.onScanFinished();
            // Nulling the reference after clearing it makes hasCallback false, so any later
            // progress update reaches no callback.
            callbackRef.clear();
        }
        callbackRef = null;
    }

    @Override
    protected void onProgressUpdate(ScannedHost... values) {
        if (hasCallback()) {
            ScanCallback callback = callbackRef.get();
            if (!isCancelled()) {

                if (values != null) {

                    // A single host goes to onHostUpdated; any other count, an empty array
                    // included, goes to onHostsUpdated.
                    if (values.length == 1) {
                        callback.onHostUpdated(values[0]);
                    } else {
                        callback.onHostsUpdated(values);
                    }

                }
            }
        }
    }

    protected abstract ArrayList<HostInfo> doInBackground(Void[] arg0);

    /**
     * Must run before execute, because onPreExecute reads firstIp and lastIp. For example, a
     * firstIp of 100 and a lastIp of 109 give a threadCount of 10.
     */
    public void configure(long localIp, long firstIp, long lastIp, String broadcastAddress, String macAddress) {
        this.lastIp = lastIp;
        this.localIp = localIp;
        this.firstIp = firstIp;
        this.broadcastAddress = broadcastAddress;
        this.macAddress = macAddress;
    }

    protected void awaitShutdown(long timeout) {
        try {
            // Blocks for up to timeout seconds; a pool that has still not terminated then gets
            // shutdownNow, which interrupts its tasks. A timeout of 0 or less checks once without
            // waiting.
            if (!executor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                Logger.logInfo(tag, "shutdown scan");
            }
        } catch (InterruptedException ex) {
            Logger.logWarning(tag, ex.toString());
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // A new pool is created every time, so tasks submitted afterwards still have a live
        // executor.
        executor = Executors.newFixedThreadPool((int) ((lastIp - firstIp) + 1));
    }

    /**
     * Synchronized like cacheHostName, so a lookup thread still running cannot add to the cache
     * while it is written out.
     */
    protected synchronized void saveCache() {
        if (cache == null)
            return;

        BufferedWriter writer = null;
        try {
            // The file is overwritten, not appended, so it ends up holding only the entries that
            // are in memory now.
            writer = new BufferedWriter(new FileWriter(cacheDir + fileName, false));
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : cache.entrySet()) {
                builder.append(entry.getKey());
                builder.append(separator);
                builder.append(entry.getValue());
                builder.append("\n");
            }
            writer.write(builder.toString());
            writer.flush();
        } catch (IOException e) {
            Logger.logError(false, e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    // Clearing and nulling the cache ends caching for this task, and this happens
                    // only if the file was opened.
                    cache.clear();
                    cache = null;
                }
            } catch (IOException e) {
                Logger.logError(false, e);
            }
        }
    }

    public void setAutoUpdate(boolean autoUpdate) {
    }

    @Override
    protected void onCancelled() {
        Logger.logWarning(tag, "onCancelled called");
        if (hasCallback()) {
            // A cancelled scan gets onScanFinished but never onResultsReady.
            callbackRef.get().onScanFinished();
            callbackRef.clear();
        }
        callbackRef = null;
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        // Equals the number of addresses from firstIp to lastIp inclusive; the int cast is stored
        // back into a long.
        threadCount = (int) ((lastIp - firstIp) + 1);
    }
}
