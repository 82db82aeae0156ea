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
     * Called right before show on every reward attempt; msg is the host app's name.
     */
    public abstract void prepare(Activity activity, SplashParams params, String msg);

    /**
     * Shows a reward ad for the position id in params. The listener gets true once it was watched,
     * false when it fails, so the next provider is tried.
     */
    public abstract void show(Activity activity, SplashParams params, AdResultListener listener);

}
