/*
 * A plain mutable holder of three strings with no validation, so any of them may be null or empty.
 */
package com.zentebex.dignosis.ftp.config;

/**
 * Host, user name and password of an FTP account. The active users list also keeps a discovered
 * device in it: host holds the IP address, user the device name and password the MAC address.
 */
public class FtpCredentials {

    private String host;
    private String user;
    private String password;

    /**
     * Leaves all three fields null until the setters run.
     */
    public FtpCredentials() {
    }

    /**
     * Stores the values as given, in host, user, password order.
     */
    public FtpCredentials(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
