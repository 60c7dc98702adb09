/*
 * Receives scan events from AbstractScanTask on the UI thread: single or batched host updates,
 * then the final results and a finish signal.
 */
package com.zentebex.dignosis.scan.engine;

import java.util.ArrayList;

public interface ScanCallback {
    void onScanFinished();

    void onResultsReady(ArrayList<HostInfo> results);

    void onHostUpdated(ScannedHost host);

    void onScanProgress(int messageId);

    void onHostsUpdated(ScannedHost[] hosts);

    void showError(String errorMessage);
}
