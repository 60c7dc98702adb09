/*
 * A DeviceInfoReport whose body is always the empty string, whatever context or column spans are
 * passed.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response;

import android.content.Context;

import com.zentebex.dignosis.core.DeviceInfoReport;

class EmptyTextFormatter extends DeviceInfoReport {

    @Override
    public String buildBody(Context context, int titleColspan, int valueColspan) {
        return "";
    }
}
