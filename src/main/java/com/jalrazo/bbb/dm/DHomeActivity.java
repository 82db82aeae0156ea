package com.jalrazo.bbb.dm;

import aaa.aaa.bbb.xy.XyUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalrazo.bbb.bs.BHomeActivity;
import com.ads.core.AdConfig;
import com.ads.core.XxManager;

/**
 * Home screen whose executeShow schedules the reward ad and the agreement dialog, each only when
 * its AdConfig delay is set.
 */
public class DHomeActivity extends BHomeActivity {
    //实际需要显示广告;
    @Override
    public void executeShow() {
        // An empty reward_delay_millis turns the reward ad off. A non-numeric value throws
        // NumberFormatException inside showRewardXxDelayMillis.
        if (!TextUtils.isEmpty(AdConfig.rewardDelayMillis)) {
            XxManager.showRewardXxDelayMillis(this, AdConfig.rewardDelayMillis);
        }
        // 延时弹出协议对话框
        if (!TextUtils.isEmpty(AdConfig.yyxyDelayMillis) && (!TextUtils.isEmpty(AdConfig.yyxyYszcFlag))) {
            // The value must be numeric, or NumberFormatException is thrown here before anything
            // is posted.
            Integer delayMillis = Integer.valueOf(AdConfig.yyxyDelayMillis);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished during the delay. Skipping then avoids
                    // showing a dialog on a closing window.
                    if (!isFinishing()) {
                        XyUtil.showXyDialogFlag(DHomeActivity.this, "0", AdConfig.yyxyYszcFlag);
                    }
                }
            }, delayMillis);
        }
    }

    protected void initContent() {
        // This always throws, so a subclass that calls initContent must override it.
        throw new AbstractMethodError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
