package com.jalrazo.bbb.dm;

import aaa.aaa.bbb.xy.XyUtil;

import com.ads.core.AdConfig;

/**
 * The same delayed dialog step as executeShow. It shows nothing once the activity is finishing.
 */
class DelayedXyDialog implements Runnable {
    final DHomeActivity activity;

    DelayedXyDialog(DHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            XyUtil.showXyDialogFlag(activity, "0", AdConfig.yyxyYszcFlag);
        }
    }
}
