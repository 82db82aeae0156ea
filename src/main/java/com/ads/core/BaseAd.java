/*
 * Holds an ad's id, name and result listener, and passes ad results on to that listener.
 */
package com.ads.core;

public class BaseAd {

    private String name;
    private String adId;
    private AdResultListener callback;

    public BaseAd(String adId, String name, AdResultListener callback) {
        this.adId = adId;
        this.name = name;
        this.callback = callback;
    }

    /**
     * With no listener, the result is dropped without notice.
     */
    public void notifyResult(boolean isSuccess) {
        if (callback != null) {
            callback.onResult(isSuccess);
        }
    }

    public String getName() {
        return name;
    }

    public String getAdId() {
        return adId;
    }
}
