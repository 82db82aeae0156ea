/*
 * Builds a row of equal-width text tabs from string resource ids, each with an icon above its
 * text. setData replaces all tabs, selects the first, and wires each tab to select itself and then
 * tell the listener its index. selectTab swaps the text color and top icon of every tab, and has
 * tabs to act on only after setData has run.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, each with a title and an icon (another icon while selected). A tap selects the
 * tab and tells the listener.
 */
public class ViewPagerTitle extends LinearLayout {
    /**
     * Empty until setData, so an early selectTab does nothing.
     */
    private TextView[] tabs = new TextView[0];
    private int[] icons;
    private int[] iconsSelected;

    public ViewPagerTitle(Context context) {
        this(context, null);
    }

    public ViewPagerTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setData(final PageTitleListener listener, int[] titles, int[] icons, int[] iconsSelected) {
        this.icons = icons;
        this.iconsSelected = iconsSelected;
        removeAllViews();
        tabs = new TextView[titles.length];
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            // 8dp of padding on every side, converted with the screen density; the icon sits half
            // that distance from the text.
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, pad, pad, pad);
            tab.setCompoundDrawablePadding(pad / 2);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab is selected before the listener is told, so the listener finds the
                    // new tab already marked.
                    selectTab(index);
                    if (listener != null) {
                        listener.onTabClick(index);
                    }
                }
            });
            // Width 0 with weight 1 shares the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tabs[i] = tab;
        }
        // The first tab starts selected; with no titles the selection loop does nothing.
        selectTab(0);
    }

    public void selectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            // An index outside the tabs leaves every tab unselected.
            boolean on = i == index;
            int[] set = on ? iconsSelected : icons;
            tabs[i].setSelected(on);
            tabs[i].setTextColor(on ? 0xFF2E7DD7 : 0xFF666666);
            // A null or short icon array leaves that tab's current icon in place.
            if (set != null && i < set.length) {
                tabs[i].setCompoundDrawablesWithIntrinsicBounds(0, set[i], 0, 0);
            }
        }
    }
}
