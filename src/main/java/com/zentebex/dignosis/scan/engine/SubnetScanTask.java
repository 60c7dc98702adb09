/*
 * Finds hosts on the configured subnet by queuing a TCP probe to every address, then reading the
 * ARP table once per pass and queuing a name lookup for each entry until the timeout runs out. All
 * work runs on the executor from AbstractScanTask. Each lookup publishes its ScannedHost through
 * publishProgress, so callers receive hosts as updates, and doInBackground itself returns null.
 * Names found go into the shared MAC-keyed cache, which is loaded from the cache file at the start
 * and saved at the end.
 */
package com.zentebex.dignosis.scan.engine;

import jcifs.netbios.NbtAddress;

import com.zentebex.dignosis.network.info.NetworkInfo;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Executors;

public class SubnetScanTask extends AbstractScanTask {
    private final long timeoutSeconds;

    public SubnetScanTask(ScanCallback callback, long timeoutSeconds, String cacheDir, String filename) {
        super(callback, cacheDir, filename);
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Queues the lookup only while the pool is not shut down. A host may be published twice, first
     * with a cached name and then with the resolved one.
     */
    private void resolveHostName(final ScannedHost host, final boolean updateFromFile) {
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                private String lookupNetBiosName(InetAddress inetAddress) {
                    String netBiosName;
                    try {
                        // Takes the first NetBIOS name registered for the address. An empty result
                        // array throws and is caught like an unknown host, giving an empty name.
                        netBiosName = NbtAddress.getAllByAddress(inetAddress.getHostAddress())[0].getHostName();
                    } catch (UnknownHostException | ArrayIndexOutOfBoundsException uhe) {
                        Logger.logWarning(tag, uhe.toString());
                        netBiosName = "";
                    }
                    return netBiosName;
                }

                private void publishCachedName() {
                    // Reads the field once into a local, because saveCache may set it to null from
                    // another thread between the check and the lookup.
                    final HashMap<String, String> hashMap = cache;
                    if (hashMap == null) {
                        return;
                    }
                    String name = hashMap.get(host.macAddress);
                    if (StringUtils.isNotEmpty(name)) {
                        host.hostName = name;
                        publishProgress(host);
                        Logger.logInfo(tag, "publishing cached hostname\nstarting to update hostname");
                    }
                }

                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    publishCachedName();
                    try {
                        InetAddress inetAddress = InetAddress.getByName(host.ipAddress);
                        if (isCancelled()) {
                            return;
                        }
                        String resolved = inetAddress.getCanonicalHostName();
                        final String none = "none";
                        String source;
                        String netBiosName;
                        // getCanonicalHostName returns the address text when no name is found, and
                        // that text is treated as no name.
                        if (resolved.equals(host.ipAddress)) {
                            resolved = "";
                            source = none;
                        } else if (resolved.contains("localdomain")) {
                            // Cuts off the localdomain suffix and the character before it. For
                            // example, printer.localdomain has the suffix at index 8, so
                            // substring(0, 7) gives printer.
                            resolved = resolved.substring(0, resolved.indexOf("localdomain") - 1);
                            source = "CanonicalHost";
                        } else
                            source = none;
                        // Any other resolved name is kept as it is; only an empty one falls
                        // through to NetBIOS and then to the cache.
                        if (resolved.isEmpty()) {
                            if (isCancelled()) {
                                return;
                            }
                            Logger.logInfo(tag, "requesting net bios name");
                            netBiosName = lookupNetBiosName(inetAddress);
                            if (netBiosName.isEmpty()) {
                                Logger.logInfo(tag, "requesting cached host name");
                                final HashMap<String, String> hashMap = cache;
                                // If the cache has already been saved and nulled, the task stops
                                // here without publishing the host.
                                if (hashMap == null) {
                                    return;
                                }
                                String name = hashMap.get(host.macAddress);
                                if (StringUtils.isNotEmpty(name)) {
                                    netBiosName = name;
                                    source = "CachedName";
                                } else {
                                    source = "None";
                                    netBiosName = "";
                                }
                            } else {
                                source = "NetBios";
                            }
                        } else {
                            netBiosName = resolved;
                        }

                        // The chosen name is written back to the cache, even when it came from the
                        // cache. An empty name is ignored by cacheHostName and shown as NA.
                        cacheHostName(netBiosName, host.macAddress);
                        if (netBiosName.isEmpty()) {
                            host.hostName = "NA";
                        } else {
                            host.hostName = netBiosName;
                        }
                        Logger.logInfo(tag, "findHostName for " + host.ipAddress + " is " + host.hostName + " using " + source);
                    } catch (Exception ex) {
                        Logger.logWarning(tag, ex.toString());
                    }
                    publishProgress(host);
                }

            });
        }
    }


    private void pingAddress(long ip) {
        // Converted before queueing so the task captures a fixed string; cancellation is checked
        // again when the task actually runs.
        final String ipAddress = NetworkInfo.longToIp(ip);
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                public void run() {
                    if (!isCancelled()) {
                        pingHost(ipAddress);
                    }
                }
            });
        }
    }

    private void loadCache() {
        File file = new File(cacheDir + fileName);
        // A new map is made even if the file is missing, so a failed load leaves an empty cache
        // rather than null.
        cache = new HashMap<>();
        try (Scanner scanner = new Scanner(file)) {
            while (scanner.hasNextLine()) {
                String nextLine = scanner.nextLine();
                if (StringUtils.isNotEmpty(nextLine)) {
                    // Each line must contain the separator. A line without it throws on split[1],
                    // and the catch stops reading while keeping the entries already read.
                    String[] split = nextLine.split(separator);
                    if (cache != null) {
                        cache.put(split[0], split[1]);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(false, ex);
        }
    }

    private int runArpScan(boolean autoUpdate) {
        ScannedHost[] hostList = buildHostList();
        Logger.logInfo(tag, "arp: " + hostList.length);
        for (ScannedHost host : hostList) {
            resolveHostName(host, autoUpdate);
        }
        // Returned only for logging. Each call queues a lookup for every ARP entry again, hosts
        // already named included.
        return hostList.length;
    }

    private void pingSubnet() {
        Logger.logInfo(tag, "starting subnet ping");
        for (long ip = firstIp; ip <= lastIp; ++ip) {
            if (!isCancelled()) {
                pingAddress(ip);
            }
        }
        Logger.logInfo(tag, "complete subnet ping");
    }

    @Override
    protected ArrayList<HostInfo> doInBackground(Void[] args) {
        Logger.logInfo(tag, "firstIp: " + NetworkInfo.longToIp(firstIp) + ", lastIp: " + NetworkInfo.longToIp(lastIp) + ", length=" + threadCount);
        try {
            // A threadCount of 0 or less, from a lastIp below firstIp, makes newFixedThreadPool
            // throw, and the scan then returns null without probing.
            executor = Executors.newFixedThreadPool((int) threadCount);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
        long startTime = System.currentTimeMillis();
        loadCache();
        pingSubnet();
        double timeElapsed = Math.floor(((float) (System.currentTimeMillis() - startTime) / 1000));
        // Seconds left after the first ping pass; for example, a 30 second timeout with 2 seconds
        // spent gives 28. If pinging took longer than the timeout, this is zero or less and no ARP
        // pass runs.
        long iteration = (long) (timeoutSeconds - timeElapsed);
        long actualTimeout = iteration;
        boolean autoUpdate = true;
        while (iteration > 0) {
            if (isCancelled()) {
                iteration = 0;
                break;
            }
            int arpSize = runArpScan(autoUpdate);
            timeElapsed = Math.floor(((float) (System.currentTimeMillis() - startTime) / 1000));
            // actualTimeout already excludes the first ping pass, and timeElapsed counts again
            // from startTime, so the loop ends once total elapsed time reaches actualTimeout, 28
            // seconds in the example above.
            long remaining = (long) (actualTimeout - timeElapsed);
            Logger.logInfo(tag, "iteration: " + iteration + ", arpSize: " + arpSize + ", actualTimeout: " + remaining + ", completed in " + timeElapsed);
            if (remaining <= 0) {
                Logger.logInfo(tag, "Time out completed");
                awaitShutdown(0);
                iteration = 0;
                break;
            }
            // re-ping the subnet every fourth iteration
            if (iteration % 4 == 0) {
                // iteration counts down from its start value, so with a start of 28 the passes at
                // 28, 24, 20 and so on re-ping.
                Logger.logInfo(tag, "1/4 time starting scan");
                pingSubnet();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt here is only logged, and the loop carries on to the next pass.
                Logger.logError(false, e);
            }
            --iteration;
        }
        // iteration is 0 or less here, so this checks the pool without waiting, shuts it down if
        // tasks remain, and then the cache is saved.
        awaitShutdown(iteration);
        saveCache();
        // Results reach the callback only through progress updates; onResultsReady receives null.
        return null;
    }

    @Override
    protected void onCancelled() {
        if (executor != null) {
            // Drops queued probes and lookups and interrupts running ones before the base class
            // notifies the callback.
            executor.shutdownNow();
        }
        super.onCancelled();
    }
}
