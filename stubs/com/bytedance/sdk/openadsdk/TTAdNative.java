/*
 * Stand-in for the Pangle (Bytedance) ad SDK's ad loader. A splash or reward-video request with a
 * numeric code id (the form the SDK's code ids take) loads a placeholder ad on the main thread; any
 * other code id is answered with an error, as the SDK answers an unknown placement.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BiConsumer;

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

    /**
     * In this stub, timeoutMillis is ignored and onTimeout is never called. In the Pangle SDK, a
     * splash that does not load within this time is reported through onTimeout.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMillis) {
        answer(slot, listener::onError, () -> listener.onSplashAdLoad(new TTSplashAd(context, slot.getCodeId())));
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        answer(slot, listener::onError, () -> listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.getCodeId())));
    }

    /** Answers a request on the main thread: an unknown code id gets an error, any other loads. */
    private static void answer(final AdSlot slot, final BiConsumer<Integer, String> onError, final Runnable load) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slot.getCodeId() == null || !slot.getCodeId().matches("\\d+")) {
                    onError.accept(ERROR_UNKNOWN_CODE_ID, "unknown code id: " + slot.getCodeId());
                } else {
                    load.run();
                }
            }
        });
    }
}
