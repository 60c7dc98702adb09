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
     * Mutable and shared across the process: null or zero until assigned, and any class can
     * overwrite them.
     */
    public static Integer lastNotificationId = null;
    static public int pendingCount;
    public static String registrationToken = null;

    public static final String SHARED_PREF_NAME = "ah_firebase";
}
