/*
 * Fires a fixed sequence of callback methods for each button id, so a dialog can override
 * whichever names suit it. The single button fires onSingleClick, onConfirm, onPositive and then
 * onDismiss.
 */
package com.fc.share.ui.adapter;

import android.view.View;

import com.feiniaokc.fc.R;

/**
 * Routes a dialog button to the callback. The single button is the dialog's confirm; the left
 * button its negative/cancel; the right button its positive/confirm; the top-right one closes.
 */
public class ButtonClickListener implements View.OnClickListener {
    private final DialogCallback callback;

    public ButtonClickListener(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback == null) {
            return;
        }
        // Ids other than the four dialog buttons fire nothing.
        int id = v.getId();
        if (id == R.id.dialog_btn) {
            callback.onSingleClick();
            callback.onConfirm();
            callback.onPositive();
            callback.onDismiss();
        } else if (id == R.id.dialog_btn_left) {
            callback.onLeftClick();
            callback.onNegative();
            callback.onCancel();
        } else if (id == R.id.dialog_btn_right) {
            // The right button fires onPositive before onConfirm, the reverse of the single
            // button's order.
            callback.onRightClick();
            callback.onPositive();
            callback.onConfirm();
        } else if (id == R.id.dialog_btn_righttop) {
            callback.onClose();
        }
    }
}
