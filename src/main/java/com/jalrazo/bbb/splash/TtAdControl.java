/*
 * Supplies ad provider "tt" / "2" to the AdProvider framework. Setup and both prepare steps do
 * nothing here. A splash request is handed to the app's own SplashAd, built from the params and
 * the listener. A reward request loads a video through the SDK's ad manager and plays it once it
 * arrives. The listener is called only from the load error or the reward verification callback, so
 * a video that never verifies reports nothing.
 */
package com.jalrazo.bbb.splash;

import android.app.Activity;
import android.content.Context;

import com.ads.core.AdProvider;
import com.ads.core.AdResultListener;
import com.ads.core.SplashAd;
import com.ads.core.SplashParams;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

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

    /**
     * Left empty: nothing in this class initialises the SDK.
     */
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
        // sourceId and extra are passed on unchanged; the tests fill them with the app id and the
        // splash position id.
        return new com.jalrazo.bbb.bb.splash.SplashAd(params.sourceId, params.extra, listener);
    }

    /**
     * Reward ad: the video for params.extra, loaded and shown at once. The listener gets true once
     * it was watched, false when it fails to load, so the next provider is tried.
     */
    @Override
    public void show(final Activity activity, SplashParams params, final AdResultListener listener) {
        // The code id comes straight from params.extra, so an empty or unknown id reaches the SDK
        // as is and ends in onError. The requested image size is portrait, 1080 wide by 1920 high.
        AdSlot slot = new AdSlot.Builder().setCodeId(params.extra).setSupportDeepLink(true).setImageAcceptedSize(1080, 1920).build();
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // The error code and message are dropped; the caller sees only false.
                listener.onResult(false);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // The interaction listener is attached before the video is shown, so the
                // verification callback cannot be missed.
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onRewardVerify(boolean rewardVerify) {
                        // The SDK's verdict is passed through as is, so a failed verification also
                        // reports false.
                        listener.onResult(rewardVerify);
                    }
                });
                ad.showRewardVideoAd(activity);
            }
        });
    }
}
