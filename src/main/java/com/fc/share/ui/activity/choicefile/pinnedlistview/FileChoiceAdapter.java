/*
 * Binds the chooser's non-picture pages. Each row shows a placeholder icon, a thumbnail request
 * where the kind has one, the name, the formatted size and a tick. The tick state lives on the
 * item objects. onItemClick flips it, reports it to the owning activity through addChoice or
 * removeChoice, recomputes the group's all-ticked mark for the pinned header, and then calls
 * onChoiceChanged. The viewMode decides which item class every child is cast to, so the groups
 * passed in must hold only that class.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.model.FileItem;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.ImageItem;
import com.fc.share.ui.model.VideoItem;
import com.fc.share.util.FileUtils;
import com.jalrazo.aaa.a.R;

import java.util.List;

/**
 * One row per file, for the chooser modes 1 (apps and documents, FileItem), 3 (videos, ImageItem)
 * and 4 (music, VideoItem). A tap on a row ticks or unticks its file.
 */
public class FileChoiceAdapter extends PinnedChoiceAdapter {
	private final BaseActivity context;
	private final int viewMode;
	private final List<GroupItem> groups;

	public FileChoiceAdapter(BaseActivity context, int viewMode, List<GroupItem> data) {
		super(context, viewMode, data);
		this.context = context;
		this.viewMode = viewMode;
		// This is the same list the activity holds, so tick flags set here are seen by the
		// activity and by the pinned header.
		this.groups = data;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).items.size();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view,
			ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(com.feiniaokc.fc.R.layout.view_page_file_list_item, parent, false);
			// The tick area is made visible once, when the row is inflated; recycled rows already
			// have it visible.
			view.findViewById(com.feiniaokc.fc.R.id.checkRL).setVisibility(View.VISIBLE);
		}
		ImageView icon = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.icon);
		Object item = getChild(groupPosition, childPosition);
		ImageRequest request = new ImageRequest();
		request.kind = 1;
		String name;
		long size;
		if (viewMode == 1) {
			FileItem file = (FileItem) item;
			name = file.name;
			size = file.size;
			// Apps show their apk's icon; documents the icon of their kind.
			icon.setImageResource(file.type == 3 ? R.id.right : FileTypeResolver.getFileIcon(file.type, file.name));
			// Only apps (type 3) request a thumbnail, as request type 2. Documents get type 0,
			// which skips loading and keeps the kind's icon.
			request.type = file.type == 3 ? 2 : 0;
			request.path = file.path;
		} else if (viewMode == 3) {
			ImageItem video = (ImageItem) item;
			name = video.name;
			size = video.size;
			icon.setImageResource(R.id.time);
			request.type = 5;
			// Videos and music are looked up by their media store id, passed as a string such as
			// "42".
			request.path = "" + video.id;
		} else {
			VideoItem music = (VideoItem) item;
			name = music.name;
			size = music.size;
			icon.setImageResource(R.id.tag_unhandled_key_event_manager);
			request.type = 4;
			request.path = "" + music.id;
		}
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The request key is set to the same path or id string before loading.
		if (request.type != 0) {
			request.key = request.path;
			loadImage(icon, request);
		}
		((TextView) view.findViewById(com.feiniaokc.fc.R.id.name)).setText(name);
		((TextView) view.findViewById(com.feiniaokc.fc.R.id.size)).setText(FileUtils.formatFileSize(size));
		((ImageView) view.findViewById(com.feiniaokc.fc.R.id.check)).setImageResource(
				checkedOf(item) ? R.id.tt_splash_express_container : R.id.tt_splash_close_btn);
		// The listener captures positions rather than the item, so onItemClick reads the current
		// item from groups at tap time.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(groupPosition, childPosition);
			}
		});
		return view;
	}

	/** Ticks or unticks the file, then the group's mark follows whether all its files are ticked. */
	public void onItemClick(int groupPosition, int childPosition) {
		GroupItem group = groups.get(groupPosition);
		Object item = group.items.get(childPosition);
		// setChecked also informs the activity, so the choice set has changed before
		// onChoiceChanged refreshes the count.
		setChecked(item, !checkedOf(item));
		boolean all = true;
		// Example: in a group of three with two ticked, ticking the third makes all true and ticks
		// the header; unticking any one makes it false again.
		for (Object o : group.items) {
			all &= checkedOf(o);
		}
		// The header is touched only when the group's mark actually changes.
		if (group.checked != all) {
			group.checked = all;
			setHeaderChecked(groupPosition, all);
		}
		notifyDataSetChanged();
		// Called last, so the activity counts only after every flag and the header have been
		// updated.
		context.onChoiceChanged(viewMode);
	}

	/**
	 * Any item that is neither a FileItem nor an ImageItem is cast to VideoItem.
	 */
	private static boolean checkedOf(Object item) {
		if (item instanceof FileItem) {
			return ((FileItem) item).checked;
		} else if (item instanceof ImageItem) {
			return ((ImageItem) item).checked;
		}
		return ((VideoItem) item).checked;
	}

	/**
	 * The flag is set before the activity is called, so the rows and the activity's choice set
	 * agree on the item's state.
	 */
	private void setChecked(Object item, boolean checked) {
		if (item instanceof FileItem) {
			((FileItem) item).checked = checked;
			if (checked) {
				context.addChoice((FileItem) item);
			} else {
				context.removeChoice((FileItem) item);
			}
		} else if (item instanceof ImageItem) {
			((ImageItem) item).checked = checked;
			if (checked) {
				context.addChoice((ImageItem) item);
			} else {
				context.removeChoice((ImageItem) item);
			}
		} else {
			((VideoItem) item).checked = checked;
			if (checked) {
				context.addChoice((VideoItem) item);
			} else {
				context.removeChoice((VideoItem) item);
			}
		}
	}
}
