/*
 * Stand-in for the Pangle (Bytedance) ad SDK entry point. The real SDK and its ad server cannot be
 * had here; this one hands out an ad manager whose splash ads are plain placeholder views.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(android.content.Context context) {
            return new TTAdNative(context);
        }
    };

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
