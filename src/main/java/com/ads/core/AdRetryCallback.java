package com.ads.core;

/**
 * Counts each successful result. On failure it retries with the next provider index, stopping when
 * the list runs out or the activity is finishing.
 */
class AdRetryCallback implements AdResultListener {
    final AdShowCallback showCallback;

    AdRetryCallback(final AdShowCallback showCallback) {
        this.showCallback = showCallback;
    }

    @Override
    public void onResult(boolean ok) {
        XxManager.showXxSuccessCount(showCallback.activity, showCallback.type, ok);
        if (!ok) {
            if (showCallback.activity == null || showCallback.activity.isFinishing()) {
                return;
            }
            // 失败时尝试下一个广告平台
            XxManager.showXx(showCallback.params, showCallback.type, showCallback.attempt + 1, showCallback.activity, showCallback.container);
        }
    }
}
