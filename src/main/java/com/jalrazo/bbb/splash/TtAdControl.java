package com.jalrazo.bbb.splash;

import android.app.Activity;
import android.content.Context;

import com.ads.core.AdProvider;
import com.ads.core.AdResultListener;
import com.ads.core.SplashAd;
import com.ads.core.SplashParams;
import com.jalrazo.bbb.bb.reward.RewardAd;

/**
 * Provider "2" (Pangle). The splash and reward ads ask for the code id in params.extra
 * (tt_splash_pos_id or tt_reward_pos_id).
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
    public void prepare(Activity activity, SplashParams params, String msg) {
    }

    @Override
    public SplashAd createSplashAd(SplashParams params, AdResultListener listener) {
        return new com.jalrazo.bbb.bb.splash.SplashAd(params.sourceId, params.extra, listener);
    }

    /**
     * Reward ad: the video for params.extra, loaded and shown at once.
     */
    @Override
    public void show(Activity activity, SplashParams params, AdResultListener listener) {
        new RewardAd(params.sourceId, params.extra, listener).show(activity);
    }
}
