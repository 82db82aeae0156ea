/*
 * Callback a splash ad fires once it has finished showing.
 */
package com.ads.core;

public interface SplashCompleteListener {
    void onComplete();
}
