/*
 * Lists the box's videos for a BoxPageVideo page, one recycled item_box_file row per BoxItem. Each
 * row shows a 48dp thumbnail, the name followed by its formatted size, and no tick mark. Tapping a
 * row opens the video through the page's activity.
 */
package com.fc.share.ui.activity.box;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.util.List;

/** The video page's rows: a frame, the name and size. A tap plays the video. */
public class BoxVideoAdapter extends BaseAdapter {
    private final BoxPageVideo page;
    private List<BoxItem> items;

    public BoxVideoAdapter(BoxPageVideo page) {
        this.page = page;
    }

    /** Keeps the caller's list, so the page's later changes only need notifyDataSetChanged. */
    public void setData(List<BoxItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Until setData is called, the list is null and the page shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.item_box_file, null);
        }
        final BoxItem item = items.get(position);
        // Passes 5, the file type BoxVideoManageActivity also reports, with 48dp converted to
        // pixels as the thumbnail size. The tick image is then cleared, because this page has no
        // ticking and a recycled row may still show one.
        BoxPicAdapter.loadBoxThumbnail(item, 5, FileUtils.dp2px(parent.getContext(), 48F),
                (ImageView) view.findViewById(R.id.icon));
        ((TextView) view.findViewById(R.id.name)).setText(item.name + "  " + FileUtils.formatFileSize(item.size));
        ((ImageView) view.findViewById(R.id.check)).setImageDrawable(null);
        // A new listener is made on every bind and captures this row's item, so a recycled view
        // opens the video it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openVideo(page.getAty(), item.path);
            }
        });
        return view;
    }
}
