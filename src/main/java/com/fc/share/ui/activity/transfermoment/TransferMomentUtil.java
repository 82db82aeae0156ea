/*
 * Reports whether any activity of the app is started, using one counter shared across threads
 * under the class lock. watch attaches lifecycle callbacks that add one on each start and subtract
 * one on each stop. isAppForeground only reads that counter and never looks at its arguments.
 */
package com.fc.share.ui.activity.transfermoment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Whether the app is in the foreground: true while any of its activities is started. The count
 * is kept by lifecycle callbacks that BaseActivity registers with the application.
 */
public class TransferMomentUtil {
    private static Application watched;
    private static int startedCount;

    /** Starts counting the application's started activities (once per application). */
    public static synchronized void watch(Application app) {
        // A null app is ignored. Watching the same app again returns early, so callbacks are not
        // registered twice and starts are not counted twice.
        if (app == null || app == watched) {
            return;
        }
        watched = app;
        // A different Application resets the count to 0, so it counts only starts seen after this
        // call.
        startedCount = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (TransferMomentUtil.class) {
                    startedCount++;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (TransferMomentUtil.class) {
                    // The count is clamped at 0, so a stop without a counted start, such as an
                    // activity started before watch ran, cannot make it negative.
                    startedCount = Math.max(0, startedCount - 1);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The context and package name are unused; the result is false until watch has counted a
     * start.
     */
    public static synchronized boolean isAppForeground(Context context, String packageName) {
        return startedCount > 0;
    }
}
