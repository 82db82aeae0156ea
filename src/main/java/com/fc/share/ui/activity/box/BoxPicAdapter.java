/*
 * Shows box pictures as a grid built from a plain ListView. Each row is a LinearLayout of four
 * square ImageViews, and getView maps a row position and a column to an index in the item list.
 * loadBoxThumbnail and loadThumbnail are static, so the choose and manage screens share the same
 * thumbnail loading. A tap opens GalleryActivity with the names of all items and the tapped index.
 */
package com.fc.share.ui.activity.box;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.feiniaokc.fc.R;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.util.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture page's rows, four thumbnails a row. A tap opens the pictures in GalleryActivity
 * ("box" mode) at the tapped one.
 */
public class BoxPicAdapter extends BaseAdapter {
    private static final int COLUMNS = 4;
    private final BoxPagePic page;
    /**
     * The page's own list, not a copy; null until setData is called.
     */
    private List<BoxItem> items;

    public BoxPicAdapter(BoxPagePic page) {
        this.page = page;
    }

    /** Keeps the caller's list, so the page's later changes only need notifyDataSetChanged. */
    public void setData(List<BoxItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count is the item count divided by four, rounded up: 9 items make (9 + 3) / 4 =
        // 3 rows, and a null list makes 0.
        return items == null ? 0 : (items.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        // Each cell is a quarter of the screen width, so a 1080 px screen gives 270 px squares.
        int size = parent.getResources().getDisplayMetrics().widthPixels / COLUMNS;
        // A row's children are created once and reused whenever the row is recycled.
        if (row == null) {
            row = new LinearLayout(parent.getContext());
            for (int i = 0; i < COLUMNS; i++) {
                ImageView icon = new ImageView(parent.getContext());
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                icon.setPadding(2, 2, 2, 2);
                row.addView(icon, new LinearLayout.LayoutParams(size, size));
            }
        }
        for (int i = 0; i < COLUMNS; i++) {
            ImageView icon = (ImageView) row.getChildAt(i);
            final int index = position * COLUMNS + i;
            // Cells past the last item are hidden but keep their space, and their listener is
            // removed so an old tap target can't open a wrong index. With 9 items, row 2 shows
            // index 8 and hides 9 to 11.
            if (index >= items.size()) {
                icon.setVisibility(View.INVISIBLE);
                icon.setOnClickListener(null);
                continue;
            }
            icon.setVisibility(View.VISIBLE);
            loadBoxThumbnail(items.get(index), 3, size, icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(index);
                }
            });
        }
        return row;
    }


    /** Loads the thumbnail of a box file (fileType 3 a picture, 5 a video frame). */
    static void loadBoxThumbnail(BoxItem item, int fileType, int size, ImageView icon) {
        ImageRequest request = new ImageRequest();
        request.type = 1;
        request.mode = fileType;
        // The cache key and the cache path are the same file in the box cache folder, named after
        // the item plus ".fnkc".
        request.key = BoxFiles.getCacheDir() + "/" + item.name + BoxFiles.EXT;
        request.cachePath = request.key;
        request.fromBox = true;
        request.path = item.path;
        request.width = size;
        request.height = size;
        loadThumbnail(request, icon);
    }

    static void loadThumbnail(ImageRequest request, ImageView icon) {
        // Cleared first, so a recycled view doesn't show the previous item's picture while
        // loading; the placeholder background shows until a bitmap arrives.
        icon.setImageBitmap(null);
        icon.setBackgroundResource(R.drawable.box_thumb);
        ImageLoader.getInstance().load(request, icon, new ImageLoadListener() {
            @Override
            public void onLoadComplete(ImageRequest imageRequest, View view, Bitmap bitmap) {
                // A null bitmap leaves the placeholder in place.
                if (bitmap != null) {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }
        });
    }

    private void open(int index) {
        // Only names go to the gallery, not paths, under both "image_urls" and "nameArray".
        ArrayList<String> names = new ArrayList<>();
        for (BoxItem item : items) {
            names.add(item.name);
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", "box");
        bundle.putStringArrayList("image_urls", names);
        bundle.putStringArrayList("nameArray", names);
        bundle.putInt("image_index", index);
        ActivityNavigator.startActivity(page.getAty(), GalleryActivity.class, bundle);
    }
}
