package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK API handle (com.tencent.mm.sdk.openapi.IWXAPI).
 */
public interface IWXAPI {
    boolean sendReq(BaseReq req);
}
