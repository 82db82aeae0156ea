/*
 * Wraps one public string, set at construction and changeable later.
 */
package com.fc.share.ui.item;

public class TextItem {
    public String text;

    public TextItem(String text) {
        this.text = text;
    }
}
