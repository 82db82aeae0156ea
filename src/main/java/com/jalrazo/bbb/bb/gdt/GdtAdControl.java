/*
 * Registers an ad provider with the key "gdt" and the name "1" that never shows an ad. SDK
 * start-up and preparation do nothing. show reports a failed result to its listener right away.
 * Its splash ad reports a failed result through notifyResult, and its completeListener is never
 * called.
 */
package com.jalrazo.bbb.bb.gdt;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ads.core.AdProvider;
import com.ads.core.AdResultListener;
import com.ads.core.BaseSplashAd;
import com.ads.core.SplashAd;
import com.ads.core.SplashCompleteListener;
import com.ads.core.SplashParams;

/**
 * Provider "1" (GDT). XxManager lists it only when the GDT SDK is packaged, which it is not, so
 * its splash and reward ads only report a failed load.
 */
public class GdtAdControl extends AdProvider {

    @Override
    public String getAdKey() {
        return "gdt";
    }

    @Override
    public String getAdName() {
        return "1";
    }

    @Override
    public void initSdk(Context context, SplashParams params, String version) {
    }

    @Override
    public void prepare(Activity activity, SplashParams params, AdResultListener listener) {
    }

    @Override
    public void prepare(Activity activity, SplashParams params, String msg) {
    }

    @Override
    public void show(Activity activity, SplashParams params, AdResultListener listener) {
        // The caller learns at once that no ad was shown.
        listener.onResult(false);
    }

    @Override
    public SplashAd createSplashAd(SplashParams params, AdResultListener listener) {
        return new BaseSplashAd(params.appKey, params.slotId, listener) {
            @Override
            public void show(Activity activity, ViewGroup parent, int fetchDelay, SplashCompleteListener completeListener) {
                // Only the result listener hears of the failure.
                notifyResult(false);
            }

            @Override
            public void resume() {
            }

            @Override
            public void pause() {
            }
        };
    }
}
