package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ SDK entry point (com.tencent.tauth.Tencent), which is not available
 * here. There is no QQ app to hand the share to, so a share with a target URL and a title counts
 * as sent and reports {"ret":0} at once; a share missing either reports an error.
 */
public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // The activity is ignored and the listener is called before this returns. The QQ SDK opens
        // QQ from this activity and delivers the result later, through onActivityResultData.
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private void share(Bundle params, IUiListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(params.getString("targetUrl"))
                || TextUtils.isEmpty(params.getString("title"))) {
            listener.onError(new UiError());
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            listener.onError(new UiError());
        }
    }

    /** Shares finish at once here, so no activity result is ever pending. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
