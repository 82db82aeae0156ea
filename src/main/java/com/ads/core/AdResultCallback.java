/*
 * Records each splash result through XxManager; on failure, while the activity is still open, it
 * restarts the permission and provider step with the next provider index.
 */
package com.ads.core;

class AdResultCallback implements AdResultListener {
    final PermissionCallback permissionCallback;


    AdResultCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onResult(boolean success) {
        XxManager.showXxSuccessCount(permissionCallback.activity, 0, success);
        if (!success && !permissionCallback.activity.isFinishing()) {
            permissionCallback.activity._showSplashAd(permissionCallback.params, permissionCallback.index + 1);
        }
    }
}
