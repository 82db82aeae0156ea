package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.event.EventBus;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Stand-in for the WeChat SDK factory (com.tencent.mm.sdk.openapi.WXAPIFactory), which is not
 * available here. There is no WeChat app to hand the share to: a web page request with a title
 * and a url counts as sent, and WeChat's "sent" reply, which the app's WeChat entry screen would
 * pass on as event 101, is posted on the app's event bus from the main thread afterwards. Any
 * other request is refused (sendReq returns false).
 */
public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                if (TextUtils.isEmpty(appId) || !(req instanceof SendMessageToWX.Req)) {
                    return false;
                }
                SendMessageToWX.Req r = (SendMessageToWX.Req) req;
                // Only web page messages pass this check. The WeChat SDK also sends other media
                // objects, such as text and images.
                if (r.message == null || TextUtils.isEmpty(r.message.title)
                        || !(r.message.mediaObject instanceof WXWebpageObject)
                        || TextUtils.isEmpty(((WXWebpageObject) r.message.mediaObject).webpageUrl)) {
                    return false;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().post(101, 0, 0, null);
                    }
                });
                return true;
            }
        };
    }
}
