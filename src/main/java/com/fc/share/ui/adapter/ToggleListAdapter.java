/*
 * Feeds a fixed two-row list of actions to a list view and reports taps by position to a
 * DialogCallback. Row 0 is drawn active or greyed out according to the enabled flag passed to the
 * constructor, while row 1 is always active. Both text colors are resolved once in the constructor
 * and reused on every bind.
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

import com.ads.sdk.res.R;

public class ToggleListAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private DialogCallback callback;
	private int checkedColor;
	private int uncheckedColor;
	private boolean enabled;
	public ToggleListAdapter(Context context, boolean enabled, DialogCallback callback){
		this.enabled = enabled;
		this.callback = callback;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// checkedColor is used for active row text; uncheckedColor is used only for row 0 when it
		// is disabled.
		checkedColor = context.getResources().getColor(R.dimen.compat_button_padding_horizontal_material);
		uncheckedColor = context.getResources().getColor(R.dimen.notification_right_side_padding_top);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		// Each item is just its position, 0 or 1.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View view = convertView;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(com.feiniaokc.fc.R.layout.record_operation_item, null, false);

			viewHolder.rootLayout = (RelativeLayout) view.findViewById(com.feiniaokc.fc.R.id.rl);
			viewHolder.textView = (TextView) view.findViewById(com.feiniaokc.fc.R.id.clear);
			viewHolder.dividerView = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.divider1);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The listener is set before the setClickable calls below because setOnClickListener makes
		// a view clickable. A disabled row 0 is then made non-clickable, so its taps never reach
		// the callback.
		viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onItemClick(position);
			}
		});
		// Row 0 has no divider, while row 1 shows one.
		if(position == 0){
			viewHolder.dividerView.setVisibility(View.INVISIBLE);
			if(enabled){
				viewHolder.rootLayout.setBackgroundResource(R.id.tv_app_version);
				viewHolder.rootLayout.setClickable(true);
				viewHolder.textView.setTextColor(checkedColor);
			}else{
				viewHolder.rootLayout.setBackgroundResource(0);
				viewHolder.textView.setTextColor(uncheckedColor);
				viewHolder.rootLayout.setClickable(false);
			}
			viewHolder.textView.setText(R.string.tt_dislike_header_tv_title);
		}else{
			viewHolder.rootLayout.setBackgroundResource(R.id.tt_video_traffic_continue_play_tv);
			viewHolder.dividerView.setVisibility(View.VISIBLE);
			viewHolder.rootLayout.setClickable(true);
			viewHolder.textView.setText(R.string.tt_dislike_other_suggest);
			viewHolder.textView.setTextColor(checkedColor);
		}
		return view;
	}

	class ViewHolder {
		public RelativeLayout rootLayout;
		public TextView textView;
		public ImageView dividerView;
	}
}
