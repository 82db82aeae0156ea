package com.ads.core;

import aaa.aaa.bbb.IpUtil;
import aaa.aaa.bbb.OnCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalrazo.bbb.bb.appinfo.AppInfoProvider;
import com.jalrazo.bbb.bb.gdt.GdtAdControl;
import com.jalrazo.bbb.splash.TtAdControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告显示管理
 */
public class XxManager {

    /**
     * These values also appear in the show-count keys and as types in show_ad_dt entries.
     */
    public static final int TYPE_SPLASH = 0; // 启动页广告
    public static final int TYPE_REWARD = 4; // 奖励广告

    /**
     * Maps comma-separated codes to providers in listed order; for example "2,1" puts TT first.
     * Unknown codes and codes whose SDK classes are absent are dropped, and duplicate codes add
     * duplicate providers.
     */
    public static List<AdProvider> getXxControls(String code) {
        List<AdProvider> retList = new ArrayList<>();
        if (code != null) {
            String[] split = code.split(",");
            for (int i = 0; i < split.length; i++) {
                code = split[i].trim();
                // 优量汇
                if ("1".equals(code) && hasClass("com.qq.e.ads.ADActivity")) {
                    retList.add(new GdtAdControl());
                }
                // 穿山甲
                else if ("2".equals(code) && hasClass("com.bytedance.sdk.openadsdk.TTAdSdk")) {
                    retList.add(new TtAdControl());
                }
            }
        }
        return retList;
    }

    /**
     * Detects whether an SDK is packaged. A ClassNotFoundException yields false.
     */
    private static boolean hasClass(String clsName) {
        boolean retBool = false;
        try {
            Class.forName(clsName);
            retBool = true;
        } catch (Exception e) {
        }
        return retBool;
    }

    /**
     * 初始化广告
     */
    public static void initXx(Context context, SplashParams splashParams) {
        // Each listed and present provider initialises its SDK with the app name.
        List<AdProvider> adControls = getXxControls(splashParams.code);
        for (int i = 0; i < adControls.size(); i++) {
            AdProvider adProvider = adControls.get(i);
            adProvider.initSdk(context, splashParams, new AppInfoProvider(context).getAppName(context.getPackageName()));
        }
    }

    /**
     * 城市过滤(是否可以显示广告)
     */
    public static void isFilterCityShowXx(final OnCallback<Boolean> callback) {
        // An empty filter allows ads without any network lookup.
        final String filter = AdConfig.adFilterCity == null ? null : AdConfig.adFilterCity.trim();
        if (TextUtils.isEmpty(filter)) {
            callback.onCall(true);
            return;
        }
        new IpUtil(Looper.getMainLooper()).ipMessage(new OnCallback<String>() {
            @Override
            public void onCall(String data) {
                // With no location text, ads are blocked rather than allowed.
                if (TextUtils.isEmpty(data)) {
                    callback.onCall(false);
                } else {
                    // Each entry is a substring match against the lookup text. An empty middle
                    // entry, as in "a,,b", matches everything, while a trailing comma adds no
                    // entry.
                    String[] split = filter.split(",");
                    for (int i = 0; i < split.length; i++) {
                        String name = split[i];
                        if (data.contains(name.trim())) {
                            callback.onCall(false);
                            return;
                        }
                    }
                    callback.onCall(true);
                }
            }
        });
    }

    /**
     * Checks run in this order: the per-version show cap, available providers, show_ad_dt, then a
     * position id for a listed provider.
     */
    public static boolean isShowXx(Activity activity, int type) {
        if (!TextUtils.isEmpty(AdConfig.showAdCount)) {
            String versionName;
            try {
                versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
                // If the version lookup fails, "1.0.0" is used so counting still works.
                versionName = "1.0.0";
            }
            // For example, show_ad_count_1.2.0_4. The key changes with versionName, so each new
            // version starts from 0.
            String key = String.format("show_ad_count_%s_%s", versionName, type);
            int lastCount = activity.getSharedPreferences("jh_sdk_db", Context.MODE_PRIVATE).getInt(key, 0);
            // A non-numeric show_ad_count throws here. A value of 0 always blocks.
            int maxCount = Integer.valueOf(AdConfig.showAdCount);
            Log.e("AdManager", String.format("###isShowAd(%s): lastCount/maxCount=%s/%s", type, lastCount, maxCount));
            if (lastCount >= maxCount) {
                // 当前版本显示次数已达上限
                return false;
            }
        }
        List<AdProvider> adControls = getXxControls(AdConfig.showAd);
        if (adControls.isEmpty()) {
            return false; // 没有广告控制层
        }
        if (!isShowXxDateTimeOf(type)) {
            return false; // 时间未到
        }
        String gdtPosId = null;
        String ttPosId = null;
        if (type == TYPE_SPLASH) {
            gdtPosId = AdConfig.gdtSplashPosId;
            ttPosId = AdConfig.ttSplashPosId;
        } else if (type == TYPE_REWARD) {
            gdtPosId = AdConfig.gdtRewardPosId;
            ttPosId = AdConfig.ttRewardPosId;
        }
        // Passes if provider "1" is listed with a non-empty GDT id for this type, or provider "2"
        // with a TT id. Other types have no ids and always fail.
        return isShowXxOf("1", gdtPosId) || isShowXxOf("2", ttPosId);
    }

    /**
     * For example, "2022-09-02 00:00:00,4=2022-10-01 08:00:00" makes reward ads wait for their own
     * time and other types wait for the default. Entries that fail to parse are skipped, and a
     * later entry for the same type replaces an earlier one.
     */
    private static boolean isShowXxDateTimeOf(int type) {
        String showDateTime = AdConfig.showAdDt;
        if (showDateTime == null || showDateTime.trim().length() == 0) {
            return true;
        }
        Map<Integer, Long> map = new HashMap<>();
        String[] split = showDateTime.split(",");
        for (int i = 0; i < split.length; i++) {
            String data = split[i].trim();
            if (data.length() == 0) {
                continue;
            }
            try {
                // 2=2022-09-02 00:00:00 类型=时间
                int index = data.indexOf("=");
                if (index != -1) {
                    int posType = Integer.valueOf(data.substring(0, index).trim());
                    // Parsed in the device's default time zone.
                    long posMills = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.substring(index + 1).trim()).getTime();
                    map.put(posType, posMills); // posType=-1 或 0～X
                }
                // 2022-09-02 00:00:00 时间(默认类型)
                else {
                    long posMills = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.trim()).getTime();
                    map.put(-1, posMills); // posType=-1
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A type-specific time overrides the default. Showing starts only strictly after it.
        if (map.get(type) != null) {
            // type类型是否能投放当前时间
            return map.get(type) < System.currentTimeMillis();
        }
        // 默认时间是否可以过去(-1=默认时间)
        return !(map.get(-1) != null && map.get(-1) >= System.currentTimeMillis());
    }

    /**
     * True only when a provider named adId is listed and posId is non-empty.
     */
    private static boolean isShowXxOf(String adId, String posId) {
        String code = AdConfig.showAd;
        List<AdProvider> adControls = getXxControls(code);
        for (int i = 0; i < adControls.size(); i++) {
            AdProvider adControl = adControls.get(i);
            String adName = adControl.getAdName();
            if (adId.equals(adName)) {
                if (TextUtils.isEmpty(posId)) {
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In reward_msg, "a" 1 asks first, 2 shows at once, and other values show nothing. On the
     * negative button, "n1" 0 closes the dialog, 1 shows anyway, and other values finish the
     * activity. Invalid JSON, including the empty default, is caught and nothing is shown.
     */
    public static void showRewardXx(final Activity activity) {
        isShowXx(activity, TYPE_REWARD, new OnCallback<Boolean>() {
            @Override
            public void onCall(Boolean ok) {
                if (ok && (!activity.isFinishing())) {
                    try {
                        // a=0,1,2	; n1=0,1,2
                        JSONObject jsonObject = new JSONObject(AdConfig.rewardMsg);
                        int a = jsonObject.optInt("a");
                        final int n1 = jsonObject.optInt("n1");
                        if (a == 1) {
                            new AlertDialog.Builder(activity).setTitle(jsonObject.optString("t")).setMessage(jsonObject.optString("m")).setCancelable(false).setPositiveButton(jsonObject.optString("p"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showRewardXxExecute(activity);
                                }
                            }).setNegativeButton(jsonObject.optString("n"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (n1 == 0) {
                                        dialog.dismiss();
                                    } else if (n1 == 1) {
                                        showRewardXxExecute(activity);
                                    } else {
                                        activity.finish();
                                    }
                                }
                            }).show();
                        } else if (a == 2) {
                            showRewardXxExecute(activity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The delay must be numeric. If the activity is finishing when the delay ends, nothing is
     * shown.
     */
    public static void showRewardXxDelayMillis(final Activity activity, String rewardDelayMillis) {
        Integer delayMillis = Integer.valueOf(rewardDelayMillis);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    showRewardXx(activity);
                }
            }
        }, delayMillis);
    }

    public static void showRewardXxExecute(final Activity activity) {
        // The ad is shown only when the permission result is true and the activity is still open.
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.requestPermissions(activity, true, new OnCallback<Boolean>() {
            @Override
            public void onCall(Boolean ok) {
                if (!activity.isFinishing()) {
                    if (ok) {
                        SplashParams splashParams = new SplashParams();
                        splashParams.code = AdConfig.showAd;
                        splashParams.appKey = AdConfig.gdtAppId;
                        splashParams.slotId = AdConfig.gdtRewardPosId;
                        splashParams.sourceId = AdConfig.ttAppId;
                        splashParams.extra = AdConfig.ttRewardPosId;
                        // Attempt 0 starts at the first listed provider. slotId and extra carry
                        // the reward position ids.
                        showXx(splashParams, TYPE_REWARD, 0, activity, null);
                    }
                }
            }
        });

    }

    public static void showText(CharSequence text) {
        // Uses the context stored by initConfig, so it needs no activity but requires that
        // initConfig has run.
        Toast.makeText(ContextHolder.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
    }

    // 广告展现
    public static void showXx(final SplashParams splashParams, final int type, final int attempt, final Activity activity, final ViewGroup container) {
        // Every attempt, including retries, repeats all checks, the city lookup included.
        isShowXx(activity, type, new AdShowCallback(activity, splashParams, attempt, type, container));
    }

    /**
     * 成功计数加1
     *
     * @param type     广告类型(0/4)
     */
    public static void showXxSuccessCount(Activity activity, int type, boolean ok) {
        // Counts only when a cap is configured and the ad succeeded while the activity was still
        // open.
        if (!TextUtils.isEmpty(AdConfig.showAdCount)) {
            if (ok && activity != null && (!activity.isFinishing())) {
                String versionName;
                try {
                    versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                    versionName = "1.0.0";
                }
                String key = String.format("show_ad_count_%s_%s", versionName, type);
                SharedPreferences sharedPreferences = activity.getSharedPreferences("jh_sdk_db", Context.MODE_PRIVATE);
                int lastCount = sharedPreferences.getInt(key, 0);
                // commit writes synchronously, so the next isShowXx reads the new count.
                sharedPreferences.edit().putInt(key, lastCount +1).commit();
            }
        }
    }

    /**
     * The synchronous checks run first. The asynchronous city lookup runs only when they pass.
     */
    public static void isShowXx(Activity activity, int type, OnCallback<Boolean> callback) {
        if (!isShowXx(activity, type)) {
            callback.onCall(false);
            return;
        }
        isFilterCityShowXx(callback);
    }

}
