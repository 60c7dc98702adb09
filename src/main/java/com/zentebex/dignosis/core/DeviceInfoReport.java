/*
 * Holds device and network strings for a diagnosis e-mail report and renders them as HTML table
 * rows. buildInfoHtml loads one row template and two background colors, then formats seven rows
 * through formatRow in a fixed order: e-mail and contact number read from SettingsKeys, then this
 * object's WAN IP, local IP, MAC address, device name and device type. Subclasses supply the body
 * through buildBody and may override getFooter. Values are stored through the setters before
 * buildInfoHtml reads them.
 */
package com.zentebex.dignosis.core;

import android.content.Context;
import android.os.Build;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.util.ViewUtils;

import java.util.Locale;

/**
 * This abstract class shall define the data items of diagnosis email report.
 */
public abstract class DeviceInfoReport {

    /**
     * Each field starts as an empty string, so a row formatted before its setter runs shows an
     * empty cell rather than the text "null".
     */
    public String deviceName = "";
    public String deviceType = "";
    public String localIp = "";
    public String macAddress = "";
    public String subject = "";
    public String wanIp = "";
    public String separator = "\n";

    public String getDeviceType() {
        return deviceType;
    }

    public String getLocalIp() {
        return localIp;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public final String buildInfoHtml(Context context, int titleColspan, int valueColspan) {
        // Add device info section
        final String template = context.getString(R.string.email_basic_info);
        // The header color becomes the key cell background and the description color the value
        // cell background of every row.
        String hexHeader = ViewUtils.getHexColor(context, R.color.header_bg);
        String hexDescription = ViewUtils.getHexColor(context, R.color.description_bg);

        // Ok, lets work with email items
        StringBuilder builder = new StringBuilder();
        // The append order here is the row order of the output; the first two values come from
        // settings, not from this object.
        builder.append(formatRow(template, "Customer Email Address", SettingsKeys.getEmail(), titleColspan, hexHeader, hexDescription, valueColspan));
        builder.append(formatRow(template, "Customer's Mobile Number", SettingsKeys.getContactNo(), titleColspan, hexHeader, hexDescription, valueColspan));
        builder.append(formatRow(template, "Customer's WAN IP", getWanIp(), titleColspan, hexHeader, hexDescription, valueColspan));
        builder.append(formatRow(template, "Customer's Local IP", getLocalIp(), titleColspan, hexHeader, hexDescription, valueColspan));
        builder.append(formatRow(template, "Customer's MAC Address", getMacAddress(), titleColspan, hexHeader, hexDescription, valueColspan));
        // Goes through readDeviceName, so this row always shows Build.MODEL whatever setDeviceName
        // stored.
        builder.append(formatRow(template, "Customer's Device Name", readDeviceName(), titleColspan, hexHeader, hexDescription, valueColspan));
        builder.append(formatRow(template, "Customer's Device Type", getDeviceType(), titleColspan, hexHeader, hexDescription, valueColspan));
        return builder.toString();
    }

    /**
     * Subclasses build the report body from the same context and colspan values.
     */
    public abstract String buildBody(Context context, int titleColspan, int valueColspan);

    /**
     * Empty by default, so a report without an override adds nothing after its body.
     */
    public String getFooter() {
        return "";
    }

    /**
     * Assigns Build.MODEL to deviceName on every call, replacing any value set through
     * setDeviceName.
     */
    public String readDeviceName(){
        deviceName = Build.MODEL;
        return deviceName;
    }

    /**
     * The template receives its arguments in this order: title colspan, key background, title,
     * value colspan, value background, value. Its placeholders must match that order and those
     * types. Numbers are formatted with the device's default locale.
     */
    public final String formatRow(String template, String title, String value, int titleColspan, String keyBg, String valBg, int valueColspan) {
        return String.format(Locale.getDefault(), template, titleColspan, keyBg, title, valueColspan, valBg, value);
    }
}
