/*
 * Ad that shows into a parent view given a fetch delay, reports completion through its listener,
 * and follows the host activity's pause and resume.
 */
package com.ads.core;

import android.app.Activity;
import android.view.ViewGroup;

abstract public class SplashAd extends BaseAd {


    public SplashAd(String adId, String name, AdResultListener callback) {
        super(adId, name, callback);
    }

    public abstract void show(Activity activity, ViewGroup parent, int fetchDelay, SplashCompleteListener listener);

    public abstract void resume();

    public abstract void pause();
}
