/*
 * Abstract layer that adds nothing and passes the id, name and listener straight to SplashAd.
 */
package com.ads.core;

/**
 * Base of the provider splash ads: a SplashAd whose result goes to the AdResultListener given at
 * creation.
 */
public abstract class BaseSplashAd extends SplashAd {

    public BaseSplashAd(String adId, String name, AdResultListener listener) {
        super(adId, name, listener);
    }
}
