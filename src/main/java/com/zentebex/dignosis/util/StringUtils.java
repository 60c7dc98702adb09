/*
 * Static null-safe string checks built on String and the IPv4 pattern from NetworkUtils, plus two
 * helpers that act on an activity's window.
 */
package com.zentebex.dignosis.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Text checks and small view helpers.
 */
public class StringUtils {

    public static boolean isNotEmpty(String str) {
        // Null and the empty string give false; a string of spaces gives true here but false for
        // isNotBlank.
        return str != null && !str.isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

    public static boolean hasText(String str) {
        return isNotBlank(str);
    }

    public static boolean isNumeric(String str) {
        // Accepts only one or more digits with no sign, point or space; for example, 12a and -5
        // give false.
        return isNotEmpty(str) && str.matches("\\d+");
    }

    public static boolean isValidIp(String ip) {
        return isNotEmpty(ip) && NetworkUtils.matches(ip, NetworkUtils.IPV4_REGEX);
    }

    /**
     * Hides the soft keyboard from the focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token; with no focused view it does nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Redraws the activity's window after its sections changed.
     */
    public static void refresh(Activity activity) {
        if (activity != null) {
            // invalidate only schedules a redraw of the decor view; it does not lay out or rebuild
            // anything.
            activity.getWindow().getDecorView().invalidate();
        }
    }
}
