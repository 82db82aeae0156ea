/*
 * Stand-in for the Pangle (Bytedance) ad SDK's ad loader. A splash or reward-video request with a
 * numeric code id (the form the SDK's code ids take) loads a placeholder ad on the main thread; any
 * other code id is answered with an error, as the SDK answers an unknown placement.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    public static final int ERROR_UNKNOWN_CODE_ID = 40006;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMillis) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isUnknown(slot)) {
                    listener.onError(ERROR_UNKNOWN_CODE_ID, "unknown code id: " + slot.getCodeId());
                } else {
                    listener.onSplashAdLoad(new TTSplashAd(context, slot.getCodeId()));
                }
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isUnknown(slot)) {
                    listener.onError(ERROR_UNKNOWN_CODE_ID, "unknown code id: " + slot.getCodeId());
                } else {
                    listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.getCodeId()));
                }
            }
        });
    }

    private static boolean isUnknown(AdSlot slot) {
        return slot.getCodeId() == null || !slot.getCodeId().matches("\\d+");
    }
}
