/*
 * Continues the splash flow once permissions are settled. If the result is a denial, a required
 * permission exists and AdConfig.forcePermission is not "0", the user is sent to the app's
 * settings and the activity closes. A grant starts the provider at index in the list for
 * params.code. Any other case moves on without an ad. The activity, params and index are shared
 * with AdResultCallback, which retries at index + 1, and with SplashCompleteCallback.
 */
package com.ads.core;

import aaa.aaa.bbb.OnCallback;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.jalrazo.bbb.bb.appinfo.AppInfoProvider;

import java.util.List;

class PermissionCallback implements OnCallback<Boolean> {

    final XxSplashActivity activity;
    final SplashParams params;
    final int index;

    PermissionCallback(final XxSplashActivity activity,SplashParams params,int index){
        this.activity=activity;
        this.params=params;
        this.index=index;
    }

    @Override
    public void onCall(Boolean result) {
        // The activity may have closed while the permission dialog was open, so nothing is started
        // on a finishing activity.
        if (activity.isFinishing()) {
            return;
        }
        PermissionHelper helper = new PermissionHelper();

        if (!result && helper.hasRequiredPermission() && !"0".equals(AdConfig.forcePermission)) {
            Toast.makeText(activity, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            activity.finish();
        } else if(result) {
            List<AdProvider> xxControls = XxManager.getXxControls(params.code);
            // An index past the end means every listed provider was tried; for example, two
            // providers and index 2 move on without an ad.
            if (index >= xxControls.size()) {
                activity.onNextMethod();
            } else {
                final AdProvider adProvider = xxControls.get(index);
                adProvider.initSdk(activity, params, new AppInfoProvider(activity).getVersionName(activity.getPackageName()));
                // The splash is stored on the activity so its onPause and onResume can reach it,
                // and the activity's current state is applied right away because it may already be
                // paused.
                activity._ad_splash =adProvider.createSplashAd(params, new AdResultCallback(this));
                if (activity.mResumed) {
                    activity._ad_splash.resume();
                } else {
                    activity._ad_splash.pause();
                }
                // A failure result arrives through AdResultCallback, which retries, while
                // completion arrives through SplashCompleteCallback.
                activity._ad_splash.show(activity, activity._adContainer, activity._fetchDelay, new SplashCompleteCallback(this));
            }
        } else {
            activity.onNextMethod();
        }

    }
}
