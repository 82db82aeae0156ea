package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK message (com.tencent.mm.sdk.modelmsg.WXMediaMessage).
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /**
     * This is the only constructor here, while the WeChat SDK class also has one that takes no
     * arguments.
     */
    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
    }
}
