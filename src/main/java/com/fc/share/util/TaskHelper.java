/*
 * Holds only a finish callback for background work.
 */
package com.fc.share.util;

/**
 * Background task helpers.
 */
public class TaskHelper {
    /** Called when a background task has finished. */
    public interface Callback {
        void onFinish();
    }
}
