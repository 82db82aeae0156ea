package com.jalrazo.bbb.splash;

import android.app.Activity;
import android.content.Context;

import com.ads.core.AdProvider;
import com.ads.core.AdResultListener;
import com.ads.core.SplashAd;
import com.ads.core.SplashParams;

/**
 * Provider "2" (Pangle). The splash ad asks for the code id in params.extra.
 */
public class TtAdControl extends AdProvider {

    @Override
    public String getAdKey() {
        return "tt";
    }

    @Override
    public String getAdName() {
        return "2";
    }

    @Override
    public void initSdk(Context context, SplashParams params, String version) {
    }

    @Override
    public void prepare(Activity activity, SplashParams params, AdResultListener listener) {
    }

    @Override
    public SplashAd createSplashAd(SplashParams params, AdResultListener listener) {
        return new com.jalrazo.bbb.bb.splash.SplashAd(params.sourceId, params.extra, listener);
    }
}
