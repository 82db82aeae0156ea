/*
 * Static fields holding ad settings, almost all kept as strings, which any code may read or
 * overwrite. maxPermissionPrompts is the only numeric field.
 */
package com.ads.core;

/**
 * Ad settings read from assets/ad.properties by XxApplication.initConfig. The initial values are
 * the same defaults initConfig uses, so a missing file leaves the app on them.
 */
public class AdConfig {
    public static String showAd = "-1";
    public static String showAdCount = "";
    public static String showAdDt = "";
    public static String homeName = "";
    public static String nextMethod = "startHomeActivity";
    public static String splashMethodName = "";
    public static String homeMethodName = "";
    /**
     * Millisecond delay as text; if it is handed to UTUtil.postDelayed, it must parse as a long.
     */
    public static String delayMillis = "1000";
    public static String yyxyDelayMillis = "";
    public static String yyxyYszcFlag = "2";
    public static String dialogDelay = "";
    public static String dialogFlag = "2";
    public static String rewardDelayMillis = "";
    public static String rewardMsg = "";
    public static String adFilterCity = "";
    public static String forcePermission = "1";
    public static int maxPermissionPrompts = -1;
    public static String gdtAppId = "";
    public static String gdtSplashPosId = "";
    public static String gdtRewardPosId = "";
    public static String ttAppId = "";
    public static String ttSplashPosId = "";
    public static String ttRewardPosId = "";
}
