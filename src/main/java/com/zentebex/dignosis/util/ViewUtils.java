/*
 * Small view helpers: normalising a colour resource string to "#RRGGBB" and showing a Snackbar
 * only when there is a view and a message.
 */
package com.zentebex.dignosis.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

public class ViewUtils {
    public static String getHexColor(Context context, int colorId) {
        String hexColor = context.getString(colorId);
        // A 7-character value is returned as is. Otherwise the two alpha digits are dropped, so
        // "#80FF0000" gives "#FF0000".
        if (hexColor.length() == 7) {
            return hexColor;
        } else {
            return "#" + hexColor.substring(3, hexColor.length());
        }
    }

    public static void showSnackbar(View rootView, String msg, int duration) {
        // A null view or an empty message skips the Snackbar without any error.
        if (rootView != null && StringUtils.isNotEmpty(msg)) {
            Snackbar.make(rootView, msg, duration).show();
        }
    }
}
