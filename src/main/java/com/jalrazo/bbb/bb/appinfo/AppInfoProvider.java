/*
 * Reads an installed package's label, icon, description and version name from the PackageManager.
 * Every getter returns null for a package that is not installed.
 */
package com.jalrazo.bbb.bb.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Label, icon, description and version of an installed package; null when the package is unknown.
 */
public class AppInfoProvider {
    private final PackageManager pm;

    public AppInfoProvider(Context context) {
        pm = context.getPackageManager();
    }

    /**
     * Turns NameNotFoundException into null, so the getters below only need a null check.
     */
    private ApplicationInfo info(String pkg) {
        try {
            return pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppName(String pkg) {
        ApplicationInfo info = info(pkg);
        // String.valueOf gives the label as plain text.
        return info == null ? null : String.valueOf(pm.getApplicationLabel(info));
    }

    public Drawable getIcon(String pkg) {
        ApplicationInfo info = info(pkg);
        return info == null ? null : pm.getApplicationIcon(info);
    }

    public CharSequence getDescription(String pkg) {
        ApplicationInfo info = info(pkg);
        return info == null ? null : info.loadDescription(pm);
    }

    public String getVersionName(String pkg) {
        try {
            // Reads the package info rather than the application info; a package without a
            // versionName also yields null.
            return pm.getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
