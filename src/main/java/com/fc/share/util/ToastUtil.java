/*
 * Shows toasts from any thread by posting them to the main looper and building them with the
 * application context, so no activity is held.
 */
package com.fc.share.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on the main thread.
 */
public class ToastUtil {
    private static ToastUtil instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ToastUtil getInstance() {
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    public void show(final String text, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PrefsHelper.getContext(), text, duration).show();
            }
        });
    }

    public void show(int resId, int duration) {
        // The text is looked up on the calling thread; only the toast itself is posted.
        show(PrefsHelper.getContext().getString(resId), duration);
    }
}
