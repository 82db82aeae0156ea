/*
 * A class rather than an interface; onTabClick does nothing unless overridden, and it receives the
 * zero-based tab index.
 */
package com.fc.share.ui.view;

/**
 * Tab clicks of a ViewPagerTitle.
 */
public class PageTitleListener {
    public void onTabClick(int index) {
    }
}
