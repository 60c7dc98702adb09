/*
 * Plain mutable record of one network host as read from the ARP table. Its three strings start
 * empty and active starts false, so a getter returns null only if its setter was given null.
 */
package com.zentebex.dignosis.scan.engine;

public class HostInfo {
    private String ipAddress = "";
    private String macAddress = "";
    private String hostName = "";
    private boolean active = false;

    public boolean isActive() {
        return active;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
