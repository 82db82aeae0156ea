package com.ads.core;

import android.content.Context;
import android.os.Build;

import com.jalrazo.bbb.sl.SLApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Loads ad.properties at process start and initialises the ad SDKs from it.
 */
public class XxApplication extends SLApplication {

    /**
     * 读取配置
     */
    public static void initConfig(Context context) {
        // The context is stored first so showText works even if reading the file fails.
        ContextHolder.getInstance().setContext(context);
        // Read as UTF-8 so non-ASCII values such as city names and dialog text keep their
        // characters. The reader is closed when the block ends.
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("ad.properties"), "utf-8")) {
            Properties properties = new Properties();
            properties.load(reader);
            // The default "-1" matches no provider code, so no SDK is used unless show_ad is set.
            AdConfig.showAd = properties.getProperty("show_ad", "-1");
            AdConfig.showAdCount = properties.getProperty("show_ad_count", "");
            AdConfig.showAdDt = properties.getProperty("show_ad_dt", "");
            AdConfig.homeName = properties.getProperty("home_name", "");
            AdConfig.nextMethod = properties.getProperty("next_method", "startHomeActivity");
            AdConfig.splashMethodName = properties.getProperty("splash_ad_method", "");
            AdConfig.homeMethodName = properties.getProperty("home_ad_method", "");
            AdConfig.delayMillis = properties.getProperty("delay_millis", "1000");
            AdConfig.yyxyDelayMillis = properties.getProperty("yyxy_delay_millis", "");
            AdConfig.yyxyYszcFlag = properties.getProperty("yyxy_yszc_flag", "2");
            AdConfig.dialogDelay = properties.getProperty("splash_yyxy_delay_millis", "");
            AdConfig.dialogFlag = properties.getProperty("splash_yyxy_yszc_flag", "2");
            AdConfig.rewardDelayMillis = properties.getProperty("reward_delay_millis", "");
            AdConfig.rewardMsg = properties.getProperty("reward_msg", "");
            AdConfig.adFilterCity = properties.getProperty("ad_filter_city", "");
            AdConfig.forcePermission = properties.getProperty("ad_permission_need", "1");
            // Parsed at once. A non-numeric value throws NumberFormatException, which the
            // IOException handler below does not catch.
            AdConfig.maxPermissionPrompts = Integer.valueOf(properties.getProperty("ad_permission_count", "-1"));
            VersionMatcher versionMatcher = new VersionMatcher();
            int sdkInt = Build.VERSION.SDK_INT;
            AdConfig.gdtAppId = properties.getProperty("gdt_app_id", "");
            // Position ids go through VersionMatcher with the device SDK level instead of being
            // stored raw.
            AdConfig.gdtSplashPosId = versionMatcher.getIdForVersion(sdkInt, properties.getProperty("gdt_splash_pos_id", ""));
            AdConfig.gdtRewardPosId = versionMatcher.getIdForVersion(sdkInt, properties.getProperty("gdt_reward_pos_id", ""));
            AdConfig.ttAppId = properties.getProperty("tt_app_id", "");
            AdConfig.ttSplashPosId = versionMatcher.getIdForVersion(sdkInt, properties.getProperty("tt_splash_pos_id", ""));
            AdConfig.ttRewardPosId = versionMatcher.getIdForVersion(sdkInt, properties.getProperty("tt_reward_pos_id", ""));
        } catch (IOException e) {
            // If the file is missing, the AdConfig fields keep their previous values and initXx
            // still runs.
            e.printStackTrace();
        }
        initXx(context);
    }

    /**
     * 根据配置初始化
     */
    public static void initXx(Context context) {
        SplashParams splashParams = new SplashParams();
        splashParams.code = AdConfig.showAd;
        splashParams.appKey = AdConfig.gdtAppId;
        splashParams.sourceId = AdConfig.ttAppId;
        XxManager.initXx(context, splashParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initConfig(this);
    }
}
