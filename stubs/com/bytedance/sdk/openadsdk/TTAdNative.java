/*
 * Stand-in for the Pangle (Bytedance) ad SDK's ad loader. A splash request with a numeric code id
 * (the form the SDK's code ids take) loads a placeholder splash ad on the main thread; any other
 * code id is answered with an error, as the SDK answers an unknown placement.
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

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMillis) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String codeId = slot.getCodeId();
                if (codeId == null || !codeId.matches("\\d+")) {
                    listener.onError(ERROR_UNKNOWN_CODE_ID, "unknown code id: " + codeId);
                } else {
                    listener.onSplashAdLoad(new TTSplashAd(context, codeId));
                }
            }
        });
    }
}
