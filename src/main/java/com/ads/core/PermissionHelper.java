/*
 * Decides which runtime permissions are requested and whether missing ones block the flow. A comma
 * list of "permission:flag" entries is parsed into items. requestPermissions checks each item
 * against the activity. It reports straight away when no required permission is missing, when
 * prompting is off, or when the stored prompt count has reached AdConfig.maxPermissionPrompts.
 * Otherwise it asks through AndPermission, and its callback gets true when the required
 * permissions are held.
 */
package com.ads.core;

import aaa.aaa.bbb.OnCallback;
import aaa.aaa.bbb.permission.Action;
import aaa.aaa.bbb.permission.AndPermission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Every caller here passes null to parsePermissions, so this list is what gets used; a flag of
     * 1 marks a required permission and 0 an optional one.
     */
    private String defaultPermissions = "android.permission.READ_PHONE_STATE:1,android.permission.WRITE_EXTERNAL_STORAGE:1,android.permission.ACCESS_COARSE_LOCATION:0,android.permission.ACCESS_FINE_LOCATION:0";

    /**
     * One parsed entry; only a required value of exactly 1 counts as required.
     */
    class PermissionItem {
        String permission;
        int required = 0;

        @Override
        public String toString() {
            return "Item{" +
                    "permission='" + permission + '\'' +
                    ", isNeed=" + required +
                    '}';
        }
    }

    /**
     * Null or blank input falls back to the default list, and empty entries such as the gap in
     * "a:1,,b:0" are skipped.
     */
    private List<PermissionItem> parsePermissions(String permissions) {
        if (permissions == null || permissions.trim().length() == 0) {
            permissions = defaultPermissions;
        } else {
            permissions = permissions.trim();
        }
        List<PermissionItem> list = new ArrayList<>();
        String[] items = permissions.split(",");
        if (items.length > 0) {
            for (String item : items) {
                if (item.trim().length() == 0) {
                    continue;
                }
                PermissionItem permissionItem = parsePermission(item.trim());
                list.add(permissionItem);
            }
        }
        return list;
    }

    /**
     * Text before the first colon is the permission and text after it is the flag, so "X:1" gives
     * a required X and "X" alone gives an optional X; a non-numeric flag makes Integer.valueOf
     * throw NumberFormatException.
     */
    private PermissionItem parsePermission(String permissionString) {
        String permission = "";
        int required = 0;
        int sep = permissionString.indexOf(":");
        if (sep != -1) {
            permission = permissionString.substring(0, sep).trim();
            required = Integer.valueOf(permissionString.substring(sep + 1).trim());
        } else {
            permission = permissionString.trim();
        }
        PermissionItem item = new PermissionItem();
        item.permission = permission;
        item.required = required;
        return item;
    }

    /**
     * True as soon as any default entry is marked required.
     */
    public boolean hasRequiredPermission() {
        List<PermissionItem> list = parsePermissions(null);

        for (PermissionItem item : list) {
            if (item.required == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports through callback whether every required permission is held; with tip false it never
     * prompts and reports the current state.
     */
    public void requestPermissions(final Activity activity, boolean tip, final OnCallback<Boolean> callback) {
        // Before Android M, permissions are granted at install, so the result is true without any
        // checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onCall(true);
            return;
        }

        boolean isAllGranted = true;
        List<String> unGrands = new ArrayList<>();
        List<PermissionItem> pl = parsePermissions(null);
        // Every missing permission is collected for the prompt, but only a missing required one
        // makes the result false.
        for (PermissionItem item : pl) {
            // 是否已经授权
            int permissionCheck = activity.checkSelfPermission(item.permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                unGrands.add(item.permission);
                if (item.required == 1) {
                    isAllGranted = false;
                }
            }
        }

        // A prompt happens only when a required permission is missing; missing optional
        // permissions alone never trigger one.
        if (isAllGranted || unGrands.isEmpty() || !tip) {
            callback.onCall(isAllGranted);
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("jh_sdk_db", Context.MODE_PRIVATE);
        // The prompt count persists across launches in preferences, and a limit of -1 means no
        // limit; with a limit of 3, the fourth blocked launch reports false without asking.
        int count = sp.getInt("show_permission_count", 0);
        int maxCount = AdConfig.maxPermissionPrompts;
        if (maxCount != -1 && count >= maxCount) {
            callback.onCall(isAllGranted);
            return;
        }
        // The count is written synchronously before the dialog, so a prompt counts even if the
        // dialog is dismissed.
        sp.edit().putInt("show_permission_count", count + 1).commit();

        // 获取权限
        String[] permissions = new String[unGrands.size()];
        unGrands.toArray(permissions);
        // The dialog asks for every missing permission, optional ones included.
        AndPermission.with(activity)
                .runtime()
                .permission(permissions)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        callback.onCall(true);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    // A partial denial can still leave all required permissions held, so the state
                    // is checked again instead of reporting false.
                    @Override
                    public void onAction(List<String> data) {
                        callback.onCall(isAllGranted(activity));
                    }
                })
                .start();
    }

    /**
     * Repeats the grant check from requestPermissions without collecting anything for a prompt.
     */
    private boolean isAllGranted(Activity activity) {
        boolean isAllGranted = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return isAllGranted;
        }
        List<String> unGrands = new ArrayList<>();
        List<PermissionItem> pl = parsePermissions(null);
        for (PermissionItem item : pl) {
            // 是否已经授权
            int permissionCheck = activity.checkSelfPermission(item.permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                unGrands.add(item.permission);
                if (item.required == 1) {
                    isAllGranted = false;
                }
            }
        }
        return isAllGranted;
    }
}
