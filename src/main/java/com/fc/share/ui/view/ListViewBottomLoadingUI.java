/*
 * Adds one footer to the list at construction and then toggles only that footer's inner content,
 * never removing the footer itself.
 */
package com.fc.share.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.feiniaokc.fc.R;

/**
 * A "loading more" row at the bottom of a list; the row stays in the list. The list's screen
 * calls hide() as it asks for the next page and show() once the page is answered, so hide() puts
 * the loading row up and show() shows the settled list end, with the loading row down.
 */
public class ListViewBottomLoadingUI {
    private final View content;

    public ListViewBottomLoadingUI(ListView listView) {
        // Inflated against the list but not attached to it, so the row gets the list's layout
        // params before addFooterView.
        View footer = LayoutInflater.from(listView.getContext()).inflate(R.layout.view_list_loading, listView, false);
        content = footer.findViewById(R.id.loading_content);
        content.setVisibility(View.GONE);
        // The footer is added as not selectable, so taps on it aren't treated as list item clicks.
        listView.addFooterView(footer, null, false);
    }

    public void show() {
        content.setVisibility(View.GONE);
    }

    public void hide() {
        content.setVisibility(View.VISIBLE);
    }
}
