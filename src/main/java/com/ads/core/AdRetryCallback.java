package com.ads.core;

/**
 * Counts each successful result. On failure it retries with the next provider index, stopping when
 * the list runs out or the activity is finishing.
 */
class AdRetryCallback implements AdResultListener {
    final AdShowCallback outer;

    AdRetryCallback(final AdShowCallback showCallback) {
        outer = showCallback;
    }

    @Override
    public void onResult(boolean ok) {
        XxManager.showXxSuccessCount(outer.activity, outer.type, ok);
        if (!ok) {
            if (outer.activity == null || outer.activity.isFinishing()) {
                return;
            }
            // 失败时尝试下一个广告平台
            XxManager.showXx(outer.params, outer.type, outer.attempt + 1, outer.activity, outer.container);
        }
    }
}
