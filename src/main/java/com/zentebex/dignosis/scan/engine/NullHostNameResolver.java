package com.zentebex.dignosis.scan.engine;

import android.content.Context;

import com.zentebex.dignosis.core.DeviceInfoReport;

/**
 * Produces an empty report body whatever the context or colspans.
 */
public class NullHostNameResolver extends DeviceInfoReport {
    @Override
    public String buildBody(Context context, int titleColspan, int valueColspan) {
        return "";
    }
}
