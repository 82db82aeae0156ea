/*
 * Both outcomes default to doing nothing, so subclasses override only what they handle.
 */
package com.fc.share.util;

/**
 * Result of a long action; each user overrides the outcome it cares about.
 */
public abstract class ActionCallback {
    public void onComplete() {
    }

    public void onFailed() {
    }
}
