/*
 * Backs a list of friends in which tapping a row toggles whether it is checked. getView binds each
 * FriendItem to a recycled row through a view holder. It also installs a click handler that flips
 * the item's checked flag and repaints that row's text colour and check icon at once, without
 * notifying the adapter. getSelectedNames then reads the flags back, so the caller can collect the
 * selection once the user is done.
 */
package com.fc.share.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shared.app.res.R;
import com.fc.share.data.AppData;
import com.fc.share.ui.model.FriendItem;
import com.fc.share.ui.view.CircularImageView;
import com.fc.share.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Friend list with a check mark per row. The checked flag lives on each FriendItem, so a selection
 * is kept when rows are recycled.
 */
public class ChoiceFriendsAdapter extends BaseAdapter {
    private List<FriendItem> items = null;
    private LayoutInflater inflater;
    /**
     * Text colours for checked and unchecked rows, resolved once in the constructor so getView
     * does not look them up for each row.
     */
    private int checkedColor;
    private int uncheckedColor;

    public ChoiceFriendsAdapter(Context context, List<FriendItem> files) {
        // The caller's list is held by reference, so the checked flags written by the click
        // handler are visible to the caller as well.
        this.items = files;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedColor = context.getResources().getColor(R.dimen.compat_button_padding_horizontal_material);
        uncheckedColor = context.getResources().getColor(R.dimen.notification_right_side_padding_top);
    }

    /**
     * 取选中项的名称
     */
    public List<String> getSelectedNames() {
        // Walks items in list order, so names come back in that order; with nothing checked the
        // result is an empty list. It collects the name field, while rows display nickname.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < items.size(); ++ i) {
            if (items.get(i).checked) {
                list.add(items.get(i).name);
            }
        }

        return list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ChoiceViewHolder viewHolder = null;
        // With no recycled row, inflate a new one and cache its child views in a holder stored as
        // the view's tag; otherwise reuse the holder from the tag.
        if (view == null) {
            viewHolder = new ChoiceViewHolder();
            view = inflater.inflate(com.feiniaokc.fc.R.layout.choice_friends_item, null, false);
            viewHolder.rootLayout = view.findViewById(com.feiniaokc.fc.R.id.rl);
            viewHolder.headImage = view.findViewById(com.feiniaokc.fc.R.id.head);
            viewHolder.nickText = view.findViewById(com.feiniaokc.fc.R.id.nick);
            viewHolder.checkImage = view.findViewById(com.feiniaokc.fc.R.id.check);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ChoiceViewHolder)view.getTag();
        }

        FriendItem item = items.get(position);
        viewHolder.headImage.setImageResource(AppData.headImages[FileUtils.getHeadIndex(item.head)]);
        viewHolder.nickText.setText(item.nickname);
        // Every bind repaints colour and icon from the item's flag, which clears whatever the
        // recycled row showed for its previous item.
        if (items.get(position).checked) {
            viewHolder.nickText.setTextColor(checkedColor);
            viewHolder.checkImage.setImageResource(R.id.tt_splash_express_container);
        } else {
            viewHolder.nickText.setTextColor(uncheckedColor);
            viewHolder.checkImage.setImageResource(R.id.tt_splash_close_btn);
        }

        // The holder is tagged on the root layout too, so the click handler can reach this row's
        // views from the clicked view alone.
        viewHolder.rootLayout.setTag(viewHolder);
        // A fresh listener is set on each bind so it captures the current position, not the one
        // the recycled row held before; for example, tapping the unchecked row at position 2 sets
        // that item's checked to true and paints it with checkedColor.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceViewHolder viewHolder = (ChoiceViewHolder)v.getTag();
                if (items.get(position).checked) {
                    viewHolder.nickText.setTextColor(uncheckedColor);
                    viewHolder.checkImage.setImageResource(R.id.tt_splash_close_btn);
                    items.get(position).checked = false;
                } else {
                    viewHolder.nickText.setTextColor(checkedColor);
                    viewHolder.checkImage.setImageResource(R.id.tt_splash_express_container);
                    items.get(position).checked = true;
                }
            }
        });

        return view;
    }

    class ChoiceViewHolder {
        public RelativeLayout rootLayout;
        public CircularImageView headImage;
        public TextView nickText;
        public ImageView checkImage;
    }
}
