package vendor.analytics.session;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's session SDK, which can't be had here. It sends nothing
 * anywhere: every call only writes what it was given to the log, under the tag "SessionTracker".
 */
public final class SessionTracker {

    private static final String TAG = "SessionTracker";

    /**
     * Marks the start of a session for the given context's app.
     */
    public static void startSession(Context context) {
        Log.i(TAG, "startSession " + context.getPackageName());
    }

    /**
     * Marks the end of the session started by startSession.
     */
    public static void endSession(Context context) {
        Log.i(TAG, "endSession " + context.getPackageName());
    }

    /**
     * Records one named event, e.g. "Diagnose All Active Users Completed".
     */
    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }
}
