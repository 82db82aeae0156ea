/*
 * Stand-in for the Pangle (Bytedance) ad SDK's reward video: a plain full-screen placeholder window
 * over the given activity that says what it is. It plays for PLAY_MILLIS, then closes and reports
 * that it was watched.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {
    public static final long PLAY_MILLIS = 5000;

    private final String codeId;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        final Dialog window = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        window.setContentView(TTSplashAd.placeholder(activity, "REWARD AD " + codeId, 0xFF8E24AA));
        window.setCancelable(false);
        window.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
                listener.onRewardVerify(true);
            }
        }, PLAY_MILLIS);
    }

    public interface RewardAdInteractionListener {
        /** The video has ended; true: it was watched to the end. */
        void onRewardVerify(boolean rewardVerify);
    }
}
