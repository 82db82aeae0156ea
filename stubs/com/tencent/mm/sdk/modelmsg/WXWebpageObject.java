package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK web page object (com.tencent.mm.sdk.modelmsg.WXWebpageObject).
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
