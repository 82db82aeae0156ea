/*
 * Lazily created singleton that keeps a hotspot flag and a listener list. openAp adds the listener
 * and posts open to the main looper. open announces the start, stops on API 25, checks permission,
 * writes a soft-AP configuration, and reports progress, state and result from the configuration it
 * reads back. The listener list is copied before each round of callbacks, so listeners may be
 * removed while they are being called. apEnabled is written by open and also by any caller of
 * setApEnabled.
 */
package com.fc.share.ap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.fc.share.FcShareApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's Wi-Fi hotspot.
 * Stand-in: the hotspot itself cannot be started here (Robolectric's WifiManager has no hotspot:
 * startLocalOnlyHotspot never answers and there is no AP state). The checks a device makes first
 * are real (API 25 cannot start a hotspot from an app; WRITE_SETTINGS below API 26, fine location
 * from 26 on, else result 3); the configuration goes to WifiManager's soft-AP configuration, which
 * Robolectric keeps, and the hotspot is then reported up with the name and password read back.
 */
public class ApManager {
    private static ApManager instance;

    private final List<ApListener> listeners = new ArrayList<>();
    /**
     * Not guarded by the listeners lock; open writes it on the main thread.
     */
    private boolean apEnabled;

    public static synchronized ApManager getInstance() {
        if (instance == null) {
            instance = new ApManager();
        }
        return instance;
    }

    private static Context context() {
        return FcShareApp.getInstance();
    }

    public boolean isApEnabled() {
        return apEnabled;
    }

    public void setApEnabled(boolean enabled) {
        apEnabled = enabled;
    }

    /** Results go to every listener added and not yet removed, on the main thread. */
    public void openAp(final String ssid, final String pwd, ApListener listener) {
        // The listener is added before the post, so it hears this call's callbacks, and it stays
        // registered for later calls until removeListener.
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        // The work is posted even from the main thread, so callbacks always come after openAp has
        // returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                open(ssid, pwd);
            }
        });
    }

    public void removeListener(ApListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isMobileNetOn() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no mobile network info both count as off.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    private List<ApListener> listeners() {
        synchronized (listeners) {
            // The copy lets a callback add or remove listeners without disturbing the loop that is
            // calling it.
            return new ArrayList<>(listeners);
        }
    }

    private void open(String ssid, String pwd) {
        for (ApListener l : listeners()) {
            l.onApStarting();
        }
        Context ctx = context();
        // Only API 25 (N_MR1) stops here, after onApStarting; no progress, state or result
        // callback follows.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            for (ApListener l : listeners()) {
                l.onAutoStartUnsupported();
            }
            return;
        }
        // A missing permission gives result 3 with the requested name and password, and apEnabled
        // keeps its earlier value.
        if (!hasPermission(ctx)) {
            for (ApListener l : listeners()) {
                l.onApResult(3, ssid, pwd);
            }
            return;
        }
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration used = null;
        // With no WifiManager or an empty ssid nothing is written, used stays null, and the
        // outcome is failure: state 4 and result 1.
        if (wifi != null && !TextUtils.isEmpty(ssid)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below API 26 Wi-Fi is switched off first; from API 26 on it is left as it is.
                wifi.setWifiEnabled(false);
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            // A null or empty password gives an open network; otherwise WPA-PSK with pwd as the
            // key.
            if (TextUtils.isEmpty(pwd)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = pwd;
            }
            wifi.setWifiApConfiguration(config);
            // The configuration is read back rather than reusing config, so the reported name and
            // password are what WifiManager kept.
            used = wifi.getWifiApConfiguration();
        }
        // apEnabled records only whether a configuration was read back.
        apEnabled = used != null;
        for (ApListener l : listeners()) {
            // Each listener gets progress and then state, both 2 on success or 4 on failure,
            // before any listener gets a result.
            l.onApProgress(apEnabled ? 2 : 4);
            l.onStateChanged(apEnabled ? 2 : 4);
        }
        for (ApListener l : listeners()) {
            if (used != null) {
                // A null key in the stored configuration is reported as empty text.
                l.onApResult(0, used.SSID, used.preSharedKey == null ? "" : used.preSharedKey);
            } else {
                l.onApResult(1, ssid, pwd);
            }
        }
    }

    private static boolean hasPermission(Context ctx) {
        // From API 26: fine location. API 23 to 25: Settings.System.canWrite. Below 23: always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(ctx);
    }
}
