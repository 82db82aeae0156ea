/*
 * Checks and requests the two permissions the hotspot needs, and shows the tip dialogs around
 * them. Code 4 means changing system settings, which is granted on a system settings screen. Every
 * other code means precise location, which goes through the runtime request with REQUEST_CODE. A
 * location request is answered later in the activity's onRequestPermissionsResult, which should
 * pass the answer to onLocationResult. The listener of the tip dialogs is told as soon as the
 * request is launched, not when the user answers.
 */
package com.fc.share.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Permissions of the hotspot page, by code: 2 precise location, 4 changing system settings.
 * Location requests use request code 110.
 */
public class PermissionUtils {
    public static final int REQUEST_CODE = 110;

    /** Told when the user has left a permission tip, so the page can try again. */
    public interface PermissionListener {
        void onPermissionHandled();
    }

    public static boolean checkPermission(Activity activity, int code) {
        if (code == 4) {
            // Before API 23 the settings permission is granted at install, so only newer systems
            // need canWrite.
            return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(activity);
        }
        return com.fc.share.permission.PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestPermission(Activity activity, int code) {
        if (code == 4) {
            // Opens the system screen for this package. Its answer is not delivered to
            // onRequestPermissionsResult, so the caller has to call checkPermission again when the
            // user returns.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }

    /**
     * Opens the hotspot at once when precise location is granted; otherwise asks for it, and the
     * answer comes to the activity's onRequestPermissionsResult with REQUEST_CODE.
     */
    public static void openApWithLocation(Activity activity, Runnable openAp) {
        if (checkPermission(activity, 2)) {
            openAp.run();
        } else {
            requestPermission(activity, 2);
        }
    }

    /** The answer to openApWithLocation: a grant opens the hotspot, a refusal shows the failure. */
    public static void onLocationResult(int requestCode, int[] grantResults, Runnable openAp, Runnable failed) {
        // Answers to other request codes are ignored, so the method can sit in a shared result
        // handler.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openAp.run();
        } else {
            failed.run();
        }
    }

    /** Explains the permission, then asks for it; tip false asks at once. */
    public static void requestPermissionWithTip(final Activity activity, String permission, final int code,
                                                boolean tip, final PermissionListener listener) {
        if (!tip) {
            requestPermission(activity, code);
            // The listener is told right after the request starts, whatever the user later
            // chooses.
            listener.onPermissionHandled();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(code == 4 ? "开启热点需要“修改系统设置”权限" : "开启热点需要“位置信息”权限")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(activity, code);
                        listener.onPermissionHandled();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Says the permission was refused and offers the app's settings page. */
    public static void showPermissionDeniedTip(final Activity activity, String permission, int code,
                                               boolean tip, final PermissionListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("权限被拒绝，请在设置中开启后重试")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the app's settings page, where the user can grant the permission
                        // by hand.
                        com.fc.share.permission.PermissionUtils.openAppSettings(activity);
                        listener.onPermissionHandled();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // From API 28 one call covers the switch; before that, either the GPS or the network
        // provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= 28) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void showOpenLocationServiceDialog(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; nothing is reported back when the
                        // user returns.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
