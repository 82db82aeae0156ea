/*
 * Measures process age on the elapsed-realtime clock, which keeps counting through deep sleep.
 */
package com.fc.share.util;

import android.os.Process;
import android.os.SystemClock;

/**
 * Time helpers.
 */
public class TimeUtil {
    /** Milliseconds since this process started. */
    public static long getElapsedTime() {
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }
}
