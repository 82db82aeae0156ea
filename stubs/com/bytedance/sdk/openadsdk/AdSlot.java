/*
 * Stand-in for the Pangle (Bytedance) ad SDK's AdSlot: the request for one ad placement.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    /**
     * Never read back here; the Pangle AdSlot also offers getters for the deep-link flag and image
     * size.
     */
    private boolean supportDeepLink;
    private int imageWidth;
    private int imageHeight;

    public String getCodeId() {
        return codeId;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            slot.supportDeepLink = support;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
