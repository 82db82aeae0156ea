/*
 * Base adapter for the choice lists. It draws group headers, passes a group's check mark down to
 * the group's items, and leaves child rows to subclasses. The inherited expandMode picks one of
 * two header layouts: an expanded header with a title and check mark, or a collapsed card that
 * also shows a count and a thumbnail of the group's first item. viewMode decides which item class
 * the items are cast to and which thumbnail request is built. createGroupView lets the pinned list
 * view build its floating header through the same getGroupView code.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrazo.aaa.a.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.model.FileItem;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.ImageItem;
import com.fc.share.ui.model.PictureItem;
import com.fc.share.ui.model.VideoItem;

import java.util.List;

public abstract class PinnedChoiceAdapter extends BaseExpandableAdapter {
	private BaseActivity context;
	private List<GroupItem> groups;
	private int viewMode;

	/**
	 * Views of the expanded header layout, kept as the header view's tag.
	 */
	class GroupExpandHolder {
		public RelativeLayout checkArea;
		public TextView nameText;
		public ImageView checkView;
		public ImageView dividerView;
	}

	/**
	 * Views of the collapsed header layout, also kept as the view's tag.
	 */
	class GroupCollapseHolder {
		public RelativeLayout checkArea;
		public TextView nameText;
		public TextView countText;
		public ImageView pictureView;
		public ImageView checkView;
		public int position;
	}

	public PinnedChoiceAdapter(BaseActivity context, int viewMode, List<GroupItem> data) {

		this.context = context;
		this.viewMode = viewMode;
		this.groups = data;

	}

	/**
	 * Only a non-null bitmap replaces the placeholder; otherwise the view keeps the placeholder
	 * image and CENTER_INSIDE scaling set by getGroupView.
	 */
	protected void loadImage(final ImageView imageView, ImageRequest request) {
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

			@Override
			public void onLoadCancelled(ImageRequest request, View view) {

			}

			@Override
			public void onLoadComplete(ImageRequest request, View view, Bitmap bm) {
				if (bm != null) {
					imageView.setImageBitmap(bm);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					imageView.setBackgroundResource(0);
				}
			}

			@Override
			public void onLoadError(ImageRequest request, View view, ImageLoadError error) {

			}

			@Override
			public void onLoadStarted(ImageRequest request, View view) {

			}
		});

	}

	@Override
	public View createGroupView(int position, View headerView, ViewGroup parent) {
		// Passing null instead of headerView inflates a new view on every call, so the pinned
		// header never shares a view with a list row; bindHeader then sees a different view and
		// replaces its child.
		return this.getGroupView(position, true, null, parent);
	}

	/**
	 * view is the clicked check area, so the check image is looked up among its children.
	 */
	public void onGroupCheckToggled(View view, int position) {
		boolean checked;
		// Flips the group flag; the new value then drives every item in the loop below.
		if (groups.get(position).checked) {
			checked = false;
			groups.get(position).checked = false;
		} else {
			checked = true;
			groups.get(position).checked = true;
		}
		ImageView checkView = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.checked);
		checkView.setImageResource(checked ? R.id.tt_splash_express_container
				: R.id.tt_splash_close_btn);
		// The pinned header is a separate view, so its check mark is updated here as well when it
		// shows this group.
		setHeaderChecked(position, checked);
		GroupItem group = groups.get(position);
		int size = group.items.size();
		// Only items whose flag differs from the new group state are changed, so the activity is
		// never told to add a picture that is already chosen or to remove one that is not chosen.
		// Each branch's cast requires all items of the group to be of the class that matches
		// viewMode.
		for (int i = 0; i < size; i++) {
			if (viewMode == 1) {
				FileItem fileItem = (FileItem) group.items.get(i);
				boolean currentChecked = fileItem.checked;
				if (checked) {
					if (!currentChecked) {
						fileItem.checked = true;
						context.addChoice(fileItem);
					}
				} else {
					if (currentChecked) {
						fileItem.checked = false;
						context.removeChoice(fileItem);
					}
				}
			} else if (viewMode == 22 || viewMode == 21) {
				PictureItem pictureItem = (PictureItem) group.items.get(i);
				boolean currentChecked = pictureItem.checked;
				if (checked) {
					if (!currentChecked) {
						pictureItem.checked = true;
						// Remember which group the picture was chosen from
						pictureItem.groupName = group.name;
						context.addChoice(pictureItem);
					} else {
						// Picture modes record this group's name even on pictures that were
						// already chosen, so every picture in the group ends up tagged with it.
						pictureItem.groupName = group.name;
					}
				} else {
					if (currentChecked) {
						pictureItem.checked = false;
						// Removing a picture also passes the group name, as the grid's own tap
						// handler does.
						context.removeChoice(pictureItem, group.name);
					}
				}
			} else if (viewMode == 3) {
				ImageItem audioItem = (ImageItem) group.items.get(i);
				boolean currentChecked = audioItem.checked;
				if (checked) {
					if (!currentChecked) {
						audioItem.checked = true;
						context.addChoice(audioItem);
					}
				} else {
					if (currentChecked) {
						audioItem.checked = false;
						context.removeChoice(audioItem);
					}
				}
			} else if (viewMode == 4) {
				VideoItem videoItem = (VideoItem) group.items.get(i);
				boolean currentChecked = videoItem.checked;
				if (checked) {
					if (!currentChecked) {
						videoItem.checked = true;
						context.addChoice(videoItem);
					}
				} else {
					if (currentChecked) {
						videoItem.checked = false;
						context.removeChoice(videoItem);
					}
				}
			}
			
		}
		// Redraws headers and children so every check mark matches the new flags.
		notifyDataSetChanged();
		// Only the picture modes notify the activity after a group toggle.
		if (viewMode == 22 || viewMode == 21) {
			context.onChoiceChanged(viewMode);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return groups.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// Child and group ids are plain positions.
		return childPosition;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		// A null group list counts as having no groups.
		return groups != null ? groups.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// expandMode is inherited; the list view sets it when it switches between expanded and
		// collapsed groups.
		if (expandMode == 0) {
			return 0;
		}
		return 1;
	}

	@Override
	public int getGroupTypeCount() {

		// Two types keep expanded and collapsed header views in separate recycle pools, so getTag
		// in getGroupView always returns the holder type that it casts to.
		return 2;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View groupView, ViewGroup parentView) {
		final GroupItem groupItem = groups.get(groupPosition);

		if (getGroupType(groupPosition) == 1) {
			final GroupExpandHolder holder;
			if (groupView == null) {
				groupView = View.inflate(context, com.feiniaokc.fc.R.layout.group_expand_list_item, null);
				holder = new GroupExpandHolder();
				holder.checkArea = (RelativeLayout) groupView.findViewById(com.feiniaokc.fc.R.id.checkClick);
				holder.nameText = (TextView) groupView.findViewById(com.feiniaokc.fc.R.id.dirName);
				holder.checkView = (ImageView) groupView.findViewById(com.feiniaokc.fc.R.id.checked);
				holder.dividerView = (ImageView) groupView.findViewById(com.feiniaokc.fc.R.id.dividerTop);
				groupView.setTag(holder);
			} else {
				holder = (GroupExpandHolder) groupView.getTag();
			}
			if (viewMode == 4 || viewMode == 3) {
				holder.dividerView.setVisibility(View.INVISIBLE);
			}
			// The format string takes the group name and item count, and the result is parsed as
			// HTML.
			holder.nameText.setText(Html.fromHtml(String.format(
					context.getResources().getString(R.string.tt_auto_play_cancel_text),
					groupItem.name, groupItem.items.size())));
			if (groupItem.checked) {
				holder.checkView.setImageResource(com.jalrazo.aaa.a.R.id.tt_splash_express_container);
			} else {
				holder.checkView.setImageResource(com.jalrazo.aaa.a.R.id.tt_splash_close_btn);
			}
			// The listener is set on every bind, not only on creation, because a reused view may
			// now show another group and the listener captures groupPosition.
			holder.checkArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onGroupCheckToggled(view, groupPosition);
				}

			});
		} else {
			final GroupCollapseHolder holder;
			if (groupView == null) {

				groupView = View.inflate(context, com.feiniaokc.fc.R.layout.group_collapse_list_item, null);
				holder = new GroupCollapseHolder();

				holder.checkArea = (RelativeLayout) groupView.findViewById(com.feiniaokc.fc.R.id.checkClick);

				holder.pictureView = (ImageView) groupView.findViewById(com.feiniaokc.fc.R.id.pic);
				holder.nameText = (TextView) groupView.findViewById(com.feiniaokc.fc.R.id.dirName);
				holder.countText = (TextView) groupView.findViewById(com.feiniaokc.fc.R.id.fileNumber);

				holder.checkView = (ImageView) groupView.findViewById(com.feiniaokc.fc.R.id.checked);
				groupView.setTag(holder);
			} else {
				holder = (GroupCollapseHolder) groupView.getTag();
			}
			holder.checkArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onGroupCheckToggled(view, groupPosition);
				}
			});
			holder.position = groupPosition;
			holder.nameText.setText(groupItem.name);
			holder.countText.setText("(" + groupItem.items.size() + ")");

			if (groupItem.checked) {
				holder.checkView.setImageResource(R.id.tt_splash_express_container);
			} else {
				holder.checkView.setImageResource(R.id.tt_splash_close_btn);
			}

			// Picture loading
			ImageRequest request = new ImageRequest();
			// The thumbnail comes from the group's first item, so this branch requires the group
			// to have at least one item.
			String cacheKey = "";
			if (viewMode == 1) {
				cacheKey = ((FileItem) groups.get(groupPosition).items.get(0)).path;
				request.type = 2;
				request.width = 0;
			} else if (viewMode == 21 || viewMode == 22) {
				cacheKey = ((PictureItem) groups.get(groupPosition).items.get(0)).id + "";
				// Picture modes ask for the same (screenWidth - 10) / 3 size as the grid cells;
				// the other modes pass width 0.
				request.type = 3;
				request.width = (AppConfig.screenWidth - 10) / 3;
				request.height = (AppConfig.screenWidth - 10) / 3;
			} else if (viewMode == 3) {
				cacheKey = ((ImageItem) groups.get(groupPosition).items.get(0)).id + "";
				request.type = 5;
				request.width = 0;
			} else if (viewMode == 4) {
				cacheKey = ((VideoItem) groups.get(groupPosition).items.get(0)).id + "";
				request.type = 4;
				request.width = 0;
			}
			// The cache key is also used as the request path.
			request.key = cacheKey;
			request.path = cacheKey;
			request.kind = 1;
			// The placeholder image and color for each mode are set before loading, so a reused
			// header does not show the previous group's thumbnail while the new one loads.
			holder.pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if (viewMode == 1) {
				holder.pictureView.setBackgroundColor(context.getResources().getColor(
						R.dimen.notification_content_margin_start));
				holder.pictureView.setImageResource(R.id.right);

			} else if (viewMode == 21 || viewMode == 22) {

				holder.pictureView.setBackgroundColor(context.getResources().getColor(
						R.dimen.notification_main_column_padding_top));
				holder.pictureView.setImageResource(R.id.text);
			} else if (viewMode == 3) {
				holder.pictureView.setBackgroundColor(context.getResources().getColor(
						R.dimen.notification_right_icon_size));
				holder.pictureView.setImageResource(R.id.time);
			} else if (viewMode == 4) {
				holder.pictureView.setBackgroundColor(context.getResources().getColor(
						R.dimen.notification_large_icon_width));
				holder.pictureView.setImageResource(R.id.tag_unhandled_key_event_manager);
			}
			loadImage(holder.pictureView, request);

		}
		return groupView;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

}
