/*
 * Wraps FingerprintManager for one listener. startListening begins a scan guarded by a
 * CancellationSignal, and its callback reports matches, failed scans with a running failure count,
 * and lockout. The counter resets only on success, so it carries over when a scan is restarted.
 * Call setListener before scanning, and call destroy when done, which cancels any scan and drops
 * the listener.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Fingerprint checks for the box over the platform FingerprintManager. A scan that matches calls
 * onAuthSuccess, one that does not onAuthFailed with the failures so far, and the platform's
 * lockout onLockout.
 */
public class FingerprintHelper {

    public interface FingerprintListener {
        default void onAuthSuccess() {
        }

        default void onAuthFailed(int errorCount) {
        }

        void onLockout(int errorCount);
    }

    /**
     * Stays null below API 23, which makes isSupported false and every startListening call do
     * nothing.
     */
    private FingerprintManager manager;
    private FingerprintListener listener;
    private CancellationSignal signal;
    private int errorCount;

    public FingerprintHelper(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    /** Hardware present and at least one finger enrolled. */
    public boolean isSupported() {
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /** Starts a scan; a scan already running is cancelled first. */
    public void startListening() {
        if (!isSupported()) {
            return;
        }
        // Cancelling first keeps only one signal and one callback live, so a result is never
        // reported twice.
        stopListening();
        signal = new CancellationSignal();
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                errorCount = 0;
                if (listener != null) {
                    listener.onAuthSuccess();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                errorCount++;
                if (listener != null) {
                    listener.onAuthFailed(errorCount);
                }
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Only lockout is passed on; every other error ends the scan without a listener
                // call.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                    signal = null;
                    if (listener != null) {
                        // The listener gets the failures counted since the last success, for
                        // example 3 after three failed scans in a row.
                        listener.onLockout(errorCount);
                    }
                }
            }
        }, null);
    }

    public void stopListening() {
        if (signal != null) {
            signal.cancel();
            signal = null;
        }
    }

    public void destroy() {
        // With the listener dropped, a late platform callback reaches no one.
        stopListening();
        listener = null;
    }
}
