/*
 * Single callback through which an ad reports whether it succeeded or failed.
 */
package com.ads.core;

public interface AdResultListener {
    void onResult(boolean isSuccess);
}
