/*
 * Checks and requests the location permissions at run time, sending the request through an
 * Activity or a support Fragment. Below API 23 every check reports granted, since permissions
 * there are settled at install time. checkAndRequestLocationPermission either returns true at once
 * or starts a request and returns false, leaving the outcome to the caller's permission-result
 * callback, where allGranted can test the returned codes.
 */
package com.zentebex.dignosis.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zentebex.dignosis.R;

/**
 * Utility class for accessing runtime permissions.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {

    public static final int STATE_NONE = 0;
    public static final int STATE_ASKING = 1;
    public static final int STATE_DENIED = 2;
    public static final int STATE_GRANTED = 3;

    /**
     * Used to get location permissions (coarse or fine)
     */
    public static String[] getLocationPermissions() {
        return new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION};

    }

    /**
     * Used to check if location permission is granted or not
     *
     * @param context
     * @return
     */
    private static boolean hasLocationPermissions(@NonNull Context context) {

        // Both fine and coarse must be granted for a true result; holding only one counts as
        // missing.
        boolean fineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean coarseLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return fineLocation && coarseLocation;
    }

    public static boolean isGrantedOrLegacy(boolean isPermissionGranted) {
        // Before API 23 the flag is ignored and the result is true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || isPermissionGranted;
    }

    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Used to check and request permission
     *
     * @param activity
     * @param fragment
     * @param view
     * @param requestID
     * @return
     */
    public static boolean checkAndRequestLocationPermission(@NonNull final Activity activity,
                                                            final Fragment fragment,
                                                            View view, int requestID) {
        // The request uses the caller's requestID, so results arrive under it.
        final String[] permissions = getLocationPermissions();
        // True is returned without any request when both permissions are held or the device is
        // below API 23; otherwise a request is started and false returned.
        boolean isLocationPermissionGrant = hasLocationPermissions(activity);
        boolean showRationale = shouldShowLocationRationale(activity);

        if (!isGrantedOrLegacy(isLocationPermissionGrant)) {

            Logger.logWarning("MULTI_PERMISSION", activity.getString(R.string
                    .access_location_permission));
            if (showRationale) {
                // When Android asks for a rationale, the request waits until the user taps OK on a
                // Snackbar that stays until dismissed; a given fragment, rather than the activity,
                // receives the result.
                Snackbar.make(view, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Object object = (fragment == null) ? activity : fragment;
                                requestPermissions(object, requestID, permissions);
                            }
                        }).show();

            } else {
                Object object = (fragment == null) ? activity : fragment;
                requestPermissions(object, requestID, permissions);
            }
            return false;
        }
        return true;
    }

    /**
     * Used to request permission
     *
     * @param object
     * @param requestCode
     * @param permissions
     */
    public static void requestPermissions(@NonNull Object object, int requestCode, @NonNull String[] permissions) {

        // Any object that is not an Activity is cast to a support Fragment, so other types throw
        // ClassCastException; a fragment not attached to an activity gets no request and so no
        // callback.
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, permissions, requestCode);

        } else {
            Fragment fragment = ((Fragment) object);
            if (fragment.isAdded() && fragment.getActivity() != null) {
                fragment.requestPermissions(permissions, requestCode);
            }
        }
    }

    /**
     * Used to check if permission rationale should be shown
     *
     * @param activity
     * @return
     */
    private static boolean shouldShowLocationRationale(@NonNull Activity activity) {
        // True if either permission needs a rationale.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Used to check if rationale for permission should be shown
     *
     * @param activity
     * @param permission
     * @return
     */
    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty result array counts as not granted; otherwise a single denied entry makes the
        // result false.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
