/*
 * Sets its layout once in the constructor and reports only cancellation; a plain dismiss() reaches
 * no callback.
 */
package com.fc.share.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog showing one layout. Cancelling it (back, outside tap, cancel()) reports onCancel then
 * onClose to its callback.
 */
public class CustomDialog extends Dialog {
    private DialogCallback callback;

    public CustomDialog(Context context, int theme, int layout) {
        super(context, theme);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // callback is read when the cancel happens, so setCallback may come after
                // construction; with none set, a cancel reports nothing.
                if (callback != null) {
                    callback.onCancel();
                    callback.onClose();
                }
            }
        });
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }
}
