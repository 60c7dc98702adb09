package com.zentebex.dignosis.scan.engine;

import android.content.Context;

import com.zentebex.dignosis.core.DeviceInfoReport;

/**
 * Produces an empty report body whatever the context, app type or spec.
 */
public class NullHostNameResolver extends DeviceInfoReport {
    @Override
    public String buildBody(Context context, int appType, int reportSpec) {
        return "";
    }
}
