/*
 * Runs when a splash ad completes and moves the activity on through onNextMethod, which ends the
 * ad flow.
 */
package com.ads.core;

class SplashCompleteCallback implements SplashCompleteListener {
    final PermissionCallback permissionCallback;


    SplashCompleteCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onComplete() {
        permissionCallback.activity.onNextMethod();
    }
}
