/*
 * Splash-screen activity that runs the ad flow. _showSplashAd may first show a flag dialog after
 * AdConfig.dialogDelay. After _delayMillis it builds SplashParams from AdConfig and tries
 * providers from index 0 through PermissionCallback. A provider failure moves on to the next
 * index, and completion or running out of providers calls onNextMethod. The container and both
 * delays are read only when the flow runs, so their setters must be called before it starts.
 */
package com.ads.core;

import aaa.aaa.bbb.xy.XyUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.jalrazo.bbb.bs.BSplashActivity;

/**
 * 开屏
 */
public class XxSplashActivity extends BSplashActivity {

    /**
     * Current splash; null until a provider creates one, and kept here so the lifecycle methods
     * can pause and resume it.
     */
    SplashAd _ad_splash;
    ViewGroup _adContainer;
    int _fetchDelay;

    private int _delayMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home key events are consumed, so these keys do not leave the splash screen.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Read by PermissionCallback, so a newly created splash starts in the same paused or resumed
     * state as the activity.
     */
    boolean mResumed = false;

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        if (_ad_splash != null) {
            _ad_splash.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (_ad_splash != null) {
            _ad_splash.resume();
        }
    }

    //提供给子类实现的方法
    protected void initContent(){
        // Throws unless a subclass overrides it.
        throw new AbstractMethodError();
    }

    final void _showSplashAd(SplashParams params, int index) {
        // When XxManager reports that no splash ad should be shown, the flow moves on at once
        // without requesting permissions.
        if (XxManager.isShowXx(this, 0)) {
            PermissionHelper helper = new PermissionHelper();
            helper.requestPermissions(this, true, new PermissionCallback(this, params, index));
        } else {
            onNextMethod();
        }
    }

    private void _showSplashAdExec() {
        // Posted on the main looper after _delayMillis, which is 0 unless set; the finishing check
        // skips the ad if the activity closed in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Provider ids are read from AdConfig when the delayed task runs, not when it is
                // scheduled.
                SplashParams params = new SplashParams();
                params.code = AdConfig.showAd;
                params.appKey = AdConfig.gdtAppId;
                params.slotId = AdConfig.gdtSplashPosId;
                params.sourceId = AdConfig.ttAppId;
                params.extra = AdConfig.ttSplashPosId;
                _showSplashAd(params, 0);
            }
        }, _delayMillis);
    }

    /**
     * 展示开屏广告
     *
     */
    public void _showSplashAd() {
        // The dialog step runs only when both values are set; dialogDelay is parsed as
        // milliseconds, and a non-numeric value throws NumberFormatException.
        if (!TextUtils.isEmpty(AdConfig.dialogDelay) && !TextUtils.isEmpty(AdConfig.dialogFlag)) {
            Integer delay = Integer.valueOf(AdConfig.dialogDelay);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    XyUtil.showXyDialogFlagCallback(XxSplashActivity.this, "0", AdConfig.dialogFlag, XxSplashActivity.this, "_showSplashAdExec");
                }
            }, delay);
        } else {
            _showSplashAdExec();
        }
    }

    public void set_adContainer(ViewGroup _adContainer) {
        this._adContainer = _adContainer;
    }

    public void set_delayMillis(int _delayMillis) {
        this._delayMillis = _delayMillis;
    }

    public void set_fetchDelay(int _fetchDelay) {
        this._fetchDelay = _fetchDelay;
    }
}
