/*
 * Shows an array of strings as tappable rows and reports the tapped index through
 * DialogCallback.onItemSelected. getView binds each label to a recycled row through a view holder
 * and attaches a click listener that captures that row's position. It then picks the row's
 * background by where the row falls: first, last or in between.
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

import com.feiniaokc.fc.R;

public class QuestionAdapter extends BaseAdapter {
    private String[] labels = null;
    private LayoutInflater mInflater;
    private DialogCallback listener;

    public QuestionAdapter(Context context, String[] data, DialogCallback listener) {
        this.labels = data;
        this.listener = listener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 保存每行的控件，通过 setTag() 复用
     */
    class QuestionViewHolder {
        public RelativeLayout rootLayout;
        public TextView titleText;
        public ImageView dividerImage;
    }

    @Override
    public int getCount() {
        // labels must not be null, since its length is read directly.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the label, so callers wanting the text must
        // index labels themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        QuestionViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new QuestionViewHolder();
            view = mInflater.inflate(R.layout.dialog_question_item, null, false);

            viewHolder.rootLayout = view.findViewById(R.id.rl);
            viewHolder.titleText = view.findViewById(R.id.clear);
            viewHolder.dividerImage = view.findViewById(R.id.divider1);
            view.setTag(viewHolder);
        } else {
            viewHolder = (QuestionViewHolder)view.getTag();
        }

        // Replaced on every bind so the captured position matches the label the row currently
        // shows.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(position);
            }
        });

        viewHolder.titleText.setText(labels[position]);
        // Reset to visible first, because a recycled row may have been the first row and had its
        // divider hidden.
        viewHolder.dividerImage.setVisibility(View.VISIBLE);
        // Position 0 hides the divider and takes the top background, the last index takes the
        // bottom one, and all others take the middle one; with a single label, position 0 is both
        // first and last and takes this first branch.
        if (position == 0) {
            viewHolder.dividerImage.setVisibility(View.INVISIBLE);
            viewHolder.rootLayout.setBackgroundResource(com.shared.app.res.R.id.tv_app_version);
        } else if (position == labels.length - 1) {
            viewHolder.rootLayout.setBackgroundResource(com.shared.app.res.R.id.tt_video_traffic_continue_play_tv);
        } else {
           viewHolder.rootLayout.setBackgroundResource(com.shared.app.res.R.id.tt_splash_video_container);
        }

        return view;
    }
}
