/*
 * Holds the app's fixed settings as static constants: timeouts, sample and retry counts, support
 * and service endpoints, FTP and SMTP details, storage folder names and a list of Wi-Fi channel
 * numbers. Two static helpers read persisted settings: getLongPref reads a long from the
 * AppPreferences singleton, and getDeviceTagPrefix builds a tag around the contact number from
 * SettingsKeys. Apart from the non-final channel array, every field is a constant fixed when the
 * class loads.
 */
package com.zentebex.dignosis.config;

import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.settings.SettingsKeys;

public final class AppConfig {
    public static final long PING_INTERVAL_SEC = 2;

    public static final long SPEED_TEST_TIMEOUT_SEC = 5;

    public static final long CONNECT_TIMEOUT_SEC = 5;

    public static final long PING_TIMEOUT_MS = 5000;

    public static final long HTTP_TIMEOUT_MS = 5000;

    public static final int SAMPLE_COUNT = 30;

    public static final int PING_PACKET_SIZE = 64;

    public static final int SCAN_DELAY_MS = 500;

    public static final int MAX_RETRIES = 5;

    public static final long STATUS_REFRESH_SEC = 3;

    public static final int DEFAULT_THREAD_COUNT = 1;

    public static final int TEST_PACKET_COUNT = 16;

    public static final String SUPPORT_EMAIL = "support@isp.example";

    public static final String SMTP_HOST = "mail.isp.example";

    public static final int SMTP_PORT = 465;

    public static final String SMTP_PASSWORD = "YOUR_SMTP_PASSWORD";

    public static final int MAX_SEND_ATTEMPTS = 3;

    public static final String HELP_URL = "https://www.isp.example/app/";

    public static final String NOT_AVAILABLE = "N/A";

    public static final int PROGRESS_INTERVAL_MS = 2000;

    public static final String SUPPORT_PHONE = "555-000-00-00-00";

    public static final String CONFIG_JSON_URL = "https://www.isp.example/app/" +
            "conf-editor/confs.json";

    public static final int HISTORY_DAYS = 7;

    public static final String API_KEY = "YOUR_API_KEY";

    public static final String USER_VERIFY_URL =
            "https://www.isp.example/app/verify_user.php";

    public static final int LIST_PAGE_SIZE = 100;

    public static final long FTP_TIMEOUT_SEC = 10;

    public static final long FTP_BUFFER_KB = 16;

    public static final int MAX_RESULTS = 100;

    public static final int THREAD_POOL_SIZE = 2;

    public static final int DOWNLOAD_RUNS = 5;

    public static final String SPEED_TEST_PATH = "/speed_test/";

    public static final String FTP_HOST = "ftp.isp.example";

    public static final String FTP_USER = "YOUR_FTP_USER";

    public static final String FTP_PASSWORD = "YOUR_FTP_PASSWORD";

    public static final String ANDROID_DIR = "/Android/";

    public static final String DOWNLOAD_DIR = "Download/";

    public static final String UPLOAD_DIR = "Upload/";

    public static final String SPEED_TEST_FILE = "speed_test_download.dat";

    public static final long UPLOAD_TIMEOUT_SEC = 10;

    public static final long DOWNLOAD_TIMEOUT_SEC = 10;

    public static final int ACCESS_POINT_LIMIT = 200;

    public static final String ACCESS_POINTS_PATH = "/access_points_info/";

    public static final long SCAN_TIMEOUT_SEC = 20;

    /**
     * Unlike the other fields this one is not final, so any caller can swap the array or change
     * its entries, and every other reader then sees the change.
     */
    public static int[] WIFI_5GHZ_CHANNELS = new int[]{149, 153, 157, 161, 165, 169, 173, 177};

    /**
     * The hosts the network-response run pings. The system property "dignosis.dns.servers"
     * (comma-separated addresses, read once when this class loads) replaces the default list.
     */
    public static final String DNS_SERVERS[] = System.getProperty("dignosis.dns.servers",
            "203.0.113.3,203.0.113.4,8.8.8.8,4.2.2.2").trim().split("\\s*,\\s*");

    /**
     * Passes the key and def straight to the AppPreferences singleton, so def is the fallback that
     * getLong applies to a missing key.
     */
    public static long getLongPref(String key, long def) {
        AppPreferences prefs = AppPreferences.getInstance();
        return prefs.getLong(key, def);
    }

    /**
     * Surrounds the stored contact number with a fixed prefix and a trailing underscore, so
     * "12345678901" gives "ANDROID_12345678901_"; if getContactNo returns null, Java string
     * concatenation inserts the text "null".
     */
    public static String getDeviceTagPrefix() {
        return "ANDROID_" +
                SettingsKeys.getContactNo() +
                "_";
    }
}
