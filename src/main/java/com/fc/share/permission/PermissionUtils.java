/*
 * Static helpers for runtime permissions: a grant check through the context, a jump to this app's
 * system settings page, and a request that hands the list and the callback to PermissionFragment.
 */
package com.fc.share.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        // Context.checkSelfPermission exists from API level 23 onward.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens this app's page in the system settings. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Requests the permissions; the callback hears the outcome. */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        PermissionFragment.newInstance(new ArrayList<String>(Arrays.asList(permissions))).request(activity, callback);
    }
}
