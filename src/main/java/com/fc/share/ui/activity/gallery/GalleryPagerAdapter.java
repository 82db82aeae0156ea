/*
 * Pager adapter that builds one GalleryPageItem per URL when the pager asks for a page, adds it to
 * the container, starts its image load and hands the page itself back as the page key.
 */
package com.fc.share.ui.activity.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One GalleryPageItem per picture, built when the pager asks for the page.
 */
public class GalleryPagerAdapter extends PagerAdapter {
    private final GalleryActivity activity;
    private final ArrayList<String> urls;
    private final String from;

    public GalleryPagerAdapter(GalleryActivity activity, ArrayList<String> urls, String from) {
        this.activity = activity;
        this.urls = urls;
        this.from = from;
    }

    @Override
    public int getCount() {
        // A null URL list gives an empty pager instead of a crash.
        return urls == null ? 0 : urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page key is the page view itself, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GalleryPageItem item = new GalleryPageItem(activity, urls.get(position), from);
        container.addView(item);
        // The image load starts only after the page has been added to the container.
        item.loadImage();
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }
}
