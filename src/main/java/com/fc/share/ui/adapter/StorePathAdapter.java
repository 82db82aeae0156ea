/*
 * Presents storage locations as a single-choice list. Each row shows the item's name and path and
 * a radio image that reflects its selected flag. A tip appears only for non-primary storage on
 * KitKat and later. Tapping an unselected row calls selectItem, which clears the other flags, sets
 * this one and calls notifyDataSetChanged so the rows rebind; getSelectedItem returns the first
 * flagged item or null.
 */
package com.fc.share.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;
import com.fc.share.ui.model.StorageItem;

import java.util.List;

public class StorePathAdapter extends BaseAdapter {
    private List<StorageItem> items = null;
    private LayoutInflater mInflater;

    public StorePathAdapter(Context context, List<StorageItem> data) {
        this.items = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 选择当前项
     */
    private void selectItem(int position) {
        // Sets the flag at position and clears every other one; a position outside the range
        // clears them all.
        for (int i = 0; i < items.size(); ++ i) {
            StorageItem item = items.get(i);
            if (i == position) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }

        // Refreshes every visible row, since the previously selected row changed as well.
        notifyDataSetChanged();
    }

    /**
     * 取当前选择的项
     */
    public StorageItem getSelectedItem() {
        // Returns the first selected item in list order, or null when none is selected or the list
        // is empty.
        for (int i = 0; i < items.size(); ++ i) {
            if (items.get(i).selected) {
                return items.get(i);
            }
        }

        return null;
    }

    /**
     * 保存每行的控件，通过 setTag() 复用
     */
    class StorePathViewHolder {
        public RelativeLayout rootLayout;
        public TextView diskText;
        public TextView pathText;
        public TextView tipText;
        public ImageView radioImage;
    }

    @Override
    public int getCount() {
        if (null != items) {
            return items.size();
        }

        return 0;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        StorePathViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new StorePathViewHolder();
            view = mInflater.inflate(R.layout.select_store_path_item, null, false);

            viewHolder.rootLayout = view.findViewById(R.id.rl);
            viewHolder.diskText = view.findViewById(R.id.disk);
            viewHolder.pathText = view.findViewById(R.id.path);
            viewHolder.tipText = view.findViewById(R.id.tip);
            viewHolder.radioImage = view.findViewById(R.id.radio);
            view.setTag(viewHolder);
        } else {
            viewHolder = (StorePathViewHolder)view.getTag();
        }

        StorageItem item = items.get(position);
        viewHolder.diskText.setText(item.name);
        viewHolder.pathText.setText(item.path);
        if (items.get(position).selected) {
            // The selected row is made non-clickable so tapping it again does nothing, while
            // unselected rows stay clickable.
            viewHolder.rootLayout.setClickable(false);
            viewHolder.radioImage.setImageResource(com.shared.app.res.R.id.tt_splash_backup_img);
        } else {
            viewHolder.rootLayout.setClickable(true);
            viewHolder.radioImage.setImageResource(com.shared.app.res.R.id.tt_splash_backup_desc);
        }

        // The tip is hidden for primary storage, and for every row on releases below KitKat (API
        // 19).
        if (items.get(position).primary || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            viewHolder.tipText.setVisibility(View.GONE);
        } else {
            viewHolder.tipText.setVisibility(View.VISIBLE);
        }

        viewHolder.rootLayout.setTag(viewHolder);
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips rows that are already selected; for example, with two rows and row 0
                // selected, tapping row 1 leaves only row 1 selected and redraws both rows.
                if (!items.get(position).selected) {
                    selectItem(position);
                }
            }
        });

        return view;
    }
}
