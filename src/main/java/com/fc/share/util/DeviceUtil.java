/*
 * Prefers the system's Android id. Otherwise it reuses a random id stored under "deviceId", or
 * makes and stores one, so the value stays the same across launches.
 */
package com.fc.share.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device helpers.
 */
public class DeviceUtil {
    /** The device's Android id; where it has none, an id made once and kept in the settings. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = PrefsHelper.getInstance().getString("deviceId", "");
        if (TextUtils.isEmpty(id)) {
            // A random UUID with its dashes removed: 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            PrefsHelper.getInstance().putString("deviceId", id);
        }
        return id;
    }
}
