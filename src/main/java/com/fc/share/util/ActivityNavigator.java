/*
 * Keeps a process-wide list of live activities, guarded by the class lock, and offers thin
 * wrappers for starting and finishing screens. register and unregister must pair over each
 * activity's life so that finishAll reaches every open screen.
 */
package com.fc.share.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and finishes screens. Every BaseActivity registers here while it lives, so finishAll can
 * close them all.
 */
public class ActivityNavigator {
    private static final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized void register(Activity activity) {
        // A second register of the same activity is ignored, so the list holds each activity once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    public static void startActivity(Activity from, Class<?> to, Bundle bundle) {
        Intent intent = new Intent(from, to);
        // A null bundle starts the screen with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        from.startActivity(intent);
    }

    public static void startActivityForResult(Activity from, Class<?> to, int requestCode, Bundle bundle) {
        Intent intent = new Intent(from, to);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        from.startActivityForResult(intent, requestCode);
    }

    public static void startWithIntent(Activity from, Intent intent) {
        from.startActivity(intent);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    /** Finishes every registered screen, the given one included. */
    public static void finishAll(Activity activity) {
        List<Activity> copy;
        synchronized (ActivityNavigator.class) {
            // The list is copied and cleared under the lock and the screens are finished outside
            // it, so unregister calls made while they finish find an empty list and leave the loop
            // alone.
            copy = new ArrayList<Activity>(activities);
            activities.clear();
        }
        for (Activity a : copy) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        // The given activity is finished even if it never registered.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
