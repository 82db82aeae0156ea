package com.jalrazo.bbb.bb.reward;

import android.app.Activity;
import android.util.Log;

import com.ads.core.AdResultListener;
import com.ads.core.BaseAd;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * Pangle reward video for the code id given as name. The result goes through notifyResult: true
 * once the video was watched, false when it fails to load, so the next provider is tried.
 */
public class RewardAd extends BaseAd {

    private String logTag = "TT_RewardAd";

    public RewardAd(String adId, String name, AdResultListener listener) {
        super(adId, name, listener);
    }

    public void show(final Activity activity) {
        AdSlot slot = new AdSlot.Builder().setCodeId(getName()).setSupportDeepLink(true).setImageAcceptedSize(1080, 1920).build();
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(logTag, "###RewardAd onError " + code + ", " + message);
                notifyResult(false);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onRewardVerify(boolean rewardVerify) {
                        Log.e(logTag, "###RewardAd onRewardVerify " + rewardVerify);
                        notifyResult(rewardVerify);
                    }
                });
                ad.showRewardVideoAd(activity);
            }
        });
    }
}
