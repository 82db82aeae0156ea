package com.ads.core;

import android.app.Activity;
import android.content.Context;

abstract public class AdProvider {
    public abstract String getAdKey();

    public abstract String getAdName();

    /**
     * Called right before createSplashAd on every attempt. version is the host app's versionName.
     */
    public abstract void initSdk(Context context, SplashParams params,String version);

    public abstract void prepare(Activity activity, SplashParams params, AdResultListener listener);

    public abstract SplashAd createSplashAd(SplashParams params, AdResultListener listener);

    /**
     * Reward-ad preparation; msg is the host app's name. A provider without reward ads ignores it.
     */
    public void prepare(Activity activity, SplashParams params, String msg) {
    }

    /**
     * Shows a reward ad. A provider without one reports a failure, so the next provider is tried.
     */
    public void show(Activity activity, SplashParams params, AdResultListener listener) {
        listener.onResult(false);
    }

}
