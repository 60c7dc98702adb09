/*
 * Carries one interval's received and sent byte counts and doubles as the report header of the
 * data-usage screen, whose HTML body is empty.
 */
package com.zentebex.dignosis.datausage;

import android.content.Context;

import com.zentebex.dignosis.core.DeviceInfoReport;

class DataUsageSample extends DeviceInfoReport {

    private long uploadBytes;
    private long downloadBytes;

    @Override
    public String buildBody(Context context, int titleColspan, int valueColspan) {
        // An empty body means a caller appending buildBody adds nothing for this type.
        return "";
    }

    long getDownloadBytes() {
        return downloadBytes;
    }

    long getUploadBytes() {
        return uploadBytes;
    }

    void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    void setUploadBytes(long uploadBytes) {
        this.uploadBytes = uploadBytes;
    }
}
