/*
 * Callback pair: onInput gets one digit per key tap, and onDelete gets the delete key.
 */
package com.fc.share.ui.view;

/**
 * Taps on the NumKeyboard.
 */
public interface KeyboardListener {
    /** A digit key, as its digit ("0" to "9"). */
    void onInput(String digit);

    void onDelete();
}
