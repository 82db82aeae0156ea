/*
 * Mutable values: code selects the provider list, and the other fields carry the ids that
 * providers read.
 */
package com.ads.core;

public class SplashParams {
    public String code;
    public String appKey;
    public String slotId;
    public String sourceId;
    public String extra;
}
