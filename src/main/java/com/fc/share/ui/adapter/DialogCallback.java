/*
 * A class rather than an interface, so a subclass overrides only the events it needs and the
 * others do nothing. onItemClick and onItemSelected carry the chosen position.
 */
package com.fc.share.ui.adapter;

/**
 * What a dialog reports. Each dialog overrides the events it uses; the rest do nothing.
 * Buttons are routed by ButtonClickListener; back or cancel reports onCancel then onClose.
 */
public class DialogCallback {
    public void onPositive() {
    }

    public void onNegative() {
    }

    public void onConfirm() {
    }

    public void onCancel() {
    }

    public void onClose() {
    }

    public void onDismiss() {
    }

    public void onLeftClick() {
    }

    public void onRightClick() {
    }

    public void onSingleClick() {
    }

    public void onItemClick(int position) {
    }

    public void onItemSelected(int position) {
    }
}
