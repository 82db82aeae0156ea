/*
 * Shows a splash ad from the TTAdSdk in a caller-supplied container and reports the outcome
 * through notifyResult. show() fails at once for a name of "0" or an empty name. Otherwise it asks
 * XxManager.isFilterCityShowXx whether to proceed, and only on true with a live activity does it
 * load the ad, using the name as the code id. A loaded ad's view replaces the container's
 * children. When the ad is skipped or its countdown ends, the finished flag combines with the
 * resumed flag kept by pause()/resume(), so the completion listener fires only while the host is
 * in the foreground.
 */
package com.jalrazo.bbb.bb.splash;

import aaa.aaa.bbb.OnCallback;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ads.core.AdResultListener;
import com.ads.core.BaseSplashAd;
import com.ads.core.SplashCompleteListener;
import com.ads.core.XxManager;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

public class SplashAd extends BaseSplashAd {

    private String logTag = "GDT_AdSplash";
    private SplashCompleteListener completeListener;
    /**
     * Set by skip or countdown end and cleared the moment completion is reported, so a later
     * resume() does not report again.
     */
    private boolean finished = false;
    /**
     * Starts false, so completion is held back until the host calls resume() at least once after
     * the ad finishes.
     */
    private boolean resumed = false;

    public SplashAd(String adId, String name, AdResultListener adResultListener) {
        super(adId, name, adResultListener);
    }

    /**
     * Both flags are needed. An ad that ends while the activity is paused waits here until
     * resume() calls this again. Completion is reported once.
     */
    private void finishIfReady() {
        if (finished && resumed) {
            finished = false;
            completeListener.onComplete();
        }
    }

    @Override
    public void pause() {
        // A skip or countdown end that arrives now only sets finished; the listener waits for the
        // next resume().
        resumed = false;
    }

    @Override
    public void resume() {
        resumed = true;
        finishIfReady();
    }

    @Override
    public void show(Activity activity, ViewGroup parent, int fetchDelay, SplashCompleteListener listener) {
        // finishIfReady() dereferences this listener, so it must be stored before the asynchronous
        // load can finish.
        completeListener = listener;
        container = parent;
        this.fetchDelay = fetchDelay;
        // TextUtils.isEmpty also covers null, so both rejected names report failure without
        // touching the ad SDK.
        if ("0".equals(getName())) {
            notifyResult(false);
        } else if (TextUtils.isEmpty(getName())) {
            notifyResult(false);
        } else {
            // The ad is requested only when this callback delivers true; any other result reports
            // failure.
            XxManager.isFilterCityShowXx(new OnCallback<Boolean>() {
                @Override
                public void onCall(Boolean result) {
                    // A finishing activity is rejected before the SDK objects are created, because
                    // createAdNative is given this activity.
                    if (result && !activity.isFinishing()) {
                        // The ad name doubles as the SDK code id; deep links are enabled and a
                        // 1080x1920 image is requested.
                        AdSlot slot = new AdSlot.Builder().setCodeId(getName()).setSupportDeepLink(true).setImageAcceptedSize(1080, 1920).build();
                        TTAdManager adManager = TTAdSdk.getAdManager();
                        TTAdNative adNative = adManager.createAdNative(activity);
                        // The 2000 passed after the listener is the load timeout; if it elapses,
                        // onTimeout reports failure.
                        adNative.loadSplashAd(slot, new TTAdNative.SplashAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                Log.e(logTag, "###AdSplash onError " + code + ", " + message);
                                notifyResult(false);
                            }

                            @Override
                            public void onTimeout() {
                                Log.e(logTag, "###AdSplash onError 开屏广告加载超时");
                                notifyResult(false);
                            }

                            @Override
                            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                                Log.e(logTag, "###AdSplash onSplashAdLoad 开屏广告请求成功");
                                // A null ad is treated like a load error, so no view is attached.
                                if (ttSplashAd == null) {
                                    notifyResult(false);
                                    return;
                                }
                                // Success is reported before the view is attached and before the
                                // interaction listener is set.
                                notifyResult(true);
                                View view = ttSplashAd.getSplashView();
                                // Clearing the container first leaves the splash view as its only
                                // child.
                                parent.removeAllViews();
                                parent.addView(view);
                                ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                                    @Override
                                    public void onAdClicked(View view, int type) {
                                        Log.e(logTag, "###AdSplash onAdClicked");
                                    }

                                    @Override
                                    public void onAdShow(View view, int type) {
                                        Log.e(logTag, "###AdSplash onAdShow");
                                    }

                                    @Override
                                    public void onAdSkip() {
                                        Log.e(logTag, "###AdSplash onAdSkip 开屏广告跳过");
                                        // Skipping and the countdown ending take the same path, so
                                        // either one completes the splash once.
                                        finished = true;
                                        finishIfReady();
                                    }

                                    @Override
                                    public void onAdTimeOver() {
                                        Log.e(logTag, "###AdSplash onAdTimeOver 开屏广告倒计时结束");
                                        finished = true;
                                        finishIfReady();
                                    }
                                });
                            }
                        }, 2000);
                    } else {
                        notifyResult(false);
                    }
                }
            });
        }
    }

    private static final String timeoutFormat = "%ds";

    private ViewGroup container;
    private int fetchDelay;

    private int requestCode = 2379;
}
