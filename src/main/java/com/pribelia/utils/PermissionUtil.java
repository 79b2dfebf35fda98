package com.pribelia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks for the SDK's Activity.
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /**
     * Returns true when every permission is granted, as it always is below API 23. Otherwise the
     * missing ones are requested with requestCode, the answer goes to the Activity's
     * onRequestPermissionsResult, and false is returned.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Only the missing ones are asked for. With three asked and one missing, the request holds
        // one. An empty array returns true.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        LogUtil.i(TAG, "Requesting " + missing);
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
