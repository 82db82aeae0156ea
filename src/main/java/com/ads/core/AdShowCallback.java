package com.ads.core;

import aaa.aaa.bbb.OnCallback;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalrazo.bbb.bb.appinfo.AppInfoProvider;

import java.util.List;

/**
 * Runs one attempt with the provider at index attempt in show_ad order. Past the end of the list,
 * nothing happens.
 */
final class AdShowCallback implements OnCallback<Boolean> {
    final Activity activity;
    final SplashParams params;
    final int attempt;
    final int type;
    final ViewGroup container;

    AdShowCallback(Activity activity, SplashParams params, int attempt, int type, ViewGroup container) {
        this.activity = activity;
        this.params = params;
        this.attempt = attempt;
        this.type = type;
        this.container = container;
    }

    @Override
    public void onCall(Boolean ok) {
        if (ok && (!activity.isFinishing())) {
            String code = params.code;
            List<AdProvider> adControls = XxManager.getXxControls(code);
            if (attempt < adControls.size()) {
                AdProvider adProvider = adControls.get(attempt);
                String msg = new AppInfoProvider(activity).getAppName(activity.getPackageName());

                // prepare runs for every type, but show, counting and retry happen only for reward
                // ads.
                adProvider.prepare(activity, params, msg);
                if (type == XxManager.TYPE_REWARD) {
                    // 奖励广告：按结果计数，失败时换下一个广告平台
                    adProvider.show(activity, params, new AdRetryCallback(this));
                }
            }
        }
    }
}
