/*
 * ViewTitle calls onBack, exitPage and finishActivity in that order, and each defaults to doing
 * nothing.
 */
package com.fc.share.ui.view;

/**
 * The host of a ViewTitle; its back arrow calls these. Each screen overrides the one it uses.
 */
public interface ActionHandler {
    default void onBack() {
    }

    default void exitPage() {
    }

    default void finishActivity() {
    }
}
