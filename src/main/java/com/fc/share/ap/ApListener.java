package com.fc.share.ap;

/**
 * Hotspot callbacks from ApManager, all on the main thread. Each screen overrides only the ones it
 * needs.
 */
public interface ApListener {
    /** Opening has begun. */
    default void onApStarting() {
    }

    /** Progress of the opening; 2 = started. */
    default void onApProgress(int state) {
    }

    /** 0 = up with the name and password in use, 3 = a permission is missing, other = failed. */
    default void onApResult(int code, String ssid, String pwd) {
    }

    /** Hotspot state: 2 = started, 4 = failed. */
    default void onStateChanged(int state) {
    }

    /** The system does not let the app start the hotspot itself; the user must open it. */
    default void onAutoStartUnsupported() {
    }
}
