package com.tencent.mm.sdk.openapi;
public class WXAPIFactory { public static IWXAPI createWXAPI(android.content.Context c, String id, boolean b) { return null; } }
