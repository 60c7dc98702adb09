/*
 * Holds app-wide constants: a topic name, a request code, broadcast action names, a shared
 * preference file name and analytics status labels. Three fields are not final and serve as
 * mutable process-wide state.
 */
package com.zentebex.dignosis.config;

/**
 * configuration
 *
 */
public class AppConstants {

    public static final String GLOBAL_TOPIC = "global";

    public static final int PLAY_SERVICES_REQUEST_CODE = 101;
    // broadcast intent actions
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";

    /**
     * lastNotificationId and registrationToken start null and pendingCount starts at zero; any
     * class can change them, and nothing here locks them.
     */
    public static Integer lastNotificationId = null;
    static public int pendingCount;
    public static String registrationToken = null;

    public static final String SHARED_PREF_NAME = "ah_firebase";

    // analytics event names
    public static final String STATUS_STARTING = "Starting";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_EMAIL_SENT = "Email Sent";
    public static final String STATUS_SMS_SENT = "SMS Sent";
    public static final String STATUS_DIAGNOSE_ALL = "Diagnose All";
    public static final String NETWORK_RESPONSE_START = "Network Response Start";
    public static final String NETWORK_RESPONSE_END = "Network Response End";
}
