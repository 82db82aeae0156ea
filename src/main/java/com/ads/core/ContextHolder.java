/*
 * Lazily created process-wide singleton holding one Context; getContext returns null until
 * setContext has been called.
 */
package com.ads.core;

import android.content.Context;

public class ContextHolder {
    private static ContextHolder instance;
    private Context context;

    private ContextHolder() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ContextHolder getInstance() {
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
