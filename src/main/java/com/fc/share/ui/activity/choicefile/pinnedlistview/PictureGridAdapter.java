/*
 * Shows each group of pictures as a grid with three square cells per list row, and lets the user
 * choose pictures by tapping them. getChildrenCount turns a group's picture count into a row
 * count. getChildView builds or reuses a horizontal row and maps each cell to a picture index. A
 * tap goes to onPictureClick, which flips the picture's checked flag, reports it to the activity
 * and recomputes the group's all-chosen flag. Thumbnails come from ImageCacheManager when cached;
 * otherwise a placeholder is shown while loadThumbnail fetches the picture.
 */
package com.fc.share.ui.activity.choicefile.pinnedlistview;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrazo.aaa.a.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.thumbnail.ImageCacheManager;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.PictureItem;
import com.fc.share.util.FileUtils;

import java.util.List;

public class PictureGridAdapter extends PinnedChoiceAdapter {
	private final int columns = 3; // Number of columns
	/**
	 * Integer division rounds down, so a screen width of 1090 gives (1090 - 10) / 3 = 360 pixels;
	 * the same value sizes both the cache lookup and the load request.
	 */
	private int imageSize = (AppConfig.screenWidth - 10) / columns;// Size of each picture

	private BaseActivity context;

	private List<GroupItem> groups;
	private int viewMode; // display mode
	private int placeholderColor; // Background color shown while a thumbnail loads

	/**
	 * @param context Activity that receives the chosen pictures
	 * @param viewMode Display mode
	 * @param data Picture groups
	 */
	public PictureGridAdapter(BaseActivity context, int viewMode, List<GroupItem> data) {
		// The base class keeps its own reference to the same list, so both classes read and change
		// the same GroupItem and PictureItem objects.
		super(context, viewMode, data);
		this.viewMode = viewMode;
		this.context = context;
		this.groups = data;
		placeholderColor = context.getResources().getColor(R.dimen.notification_main_column_padding_top);
	}

	private void loadThumbnail(final ImageView imageView, String path, int size) {

		ImageRequest request = new ImageRequest();
		request.kind = 1;
		request.type = 3;
		request.path = path;
		request.cacheKey = path;
		request.width = size;
		request.height = size;
		// Only a non-null bitmap replaces the placeholder; on error or cancel the cell keeps the
		// placeholder image and color set by getChildView.
		ImageLoader.getInstance().load(request, imageView, new ImageLoadListener() {

			@Override
			public void onLoadCancelled(ImageRequest request, View view) {

			}

			@Override
			public void onLoadComplete(ImageRequest request, View view, Bitmap bm) {
				if (bm != null) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bm);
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

	public void onPictureClick(View view) {
		// The tag is the PictureHolder attached when the cell was built, and getChildView rewrites
		// its indices on every bind, so they match the picture the cell shows now.
		PictureHolder holder = (PictureHolder) view.getTag();

		GroupItem group = groups.get(holder.groupIndex);
		PictureItem picture = (PictureItem) group.items.get(holder.childIndex);
		boolean checked = picture.checked;
		if (checked) {
			picture.checked = false;
			context.removeChoice(picture, group.name);
		} else {
			picture.checked = true;
			context.addChoice(picture);
		}
		// Check whether every picture of the group is chosen
		group = groups.get(holder.groupIndex);
		boolean chooseAll = true;
		int size = group.items.size();
		for (int i = 0; i < size; i++) {
			if (!((PictureItem) group.items.get(i)).checked) {
				chooseAll = false;
				break;
			}
		}
		// If changed, refresh
		boolean mark = group.checked;
		// The old flag is kept so that the header check mark is refreshed only when the group
		// changes between fully chosen and not fully chosen, e.g. when the last unchosen picture
		// of a group is chosen.
		group.checked = chooseAll;
		// Redraws the rows so the tapped cell's check mark matches its new flag.
		notifyDataSetChanged();
		// Update the group's check mark when its all-chosen state flips
		if (mark != chooseAll) {
			setHeaderChecked(holder.groupIndex, chooseAll);
		}
		// 22 is one of the two picture modes (21 and 22) that PinnedChoiceAdapter also reports
		// through onChoiceChanged.
		context.onChoiceChanged(22);
	}

	public void onPictureLongClick(View view) {
		PictureHolder holder = (PictureHolder) view.getTag();
		GroupItem group = groups.get(holder.groupIndex);
		context.previewPicture(group, holder.childIndex);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View childView,
			ViewGroup parentView) {

		// Reuse the row holder when possible
		PictureRowHolder holder;
		if (childView == null) {
			// Build a row of picture cells
			holder = new PictureRowHolder();

			holder.pictures = new PictureHolder[PictureGridAdapter.this.columns];

			LinearLayout rowLayout = new LinearLayout(context.getApplicationContext());
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0 with weight 1 splits the row evenly among the three cells, and the height
			// equals imageSize, so the cells come out roughly square.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (AppConfig.screenWidth - 10) / columns, 1);
			for (int i = 0; i < PictureGridAdapter.this.columns; i++) {

				holder.pictures[i] = new PictureHolder();
				View itemView = View.inflate(context.getApplicationContext(),
						com.feiniaokc.fc.R.layout.view_page_picture_item, null);
				rowLayout.addView(itemView, params);
				holder.pictures[i].pictureView = (ImageView) itemView.findViewById(com.feiniaokc.fc.R.id.icon);
				holder.pictures[i].checkView = (ImageView) itemView.findViewById(com.feiniaokc.fc.R.id.check);

				// The tag lets the shared click handlers find which group and picture a tapped
				// cell holds.
				itemView.setTag(holder.pictures[i]);
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onPictureClick(view);
					}
				});
				// Set the long press event
				itemView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						onPictureLongClick(view);
						// Returning true consumes the press, so lifting the finger does not also
						// click (and toggle) the picture.
						return true;
					}
				});

			}
			rowLayout.setTag(holder);
			childView = rowLayout;
		} else {
			holder = (PictureRowHolder) childView.getTag();
		}
		int padding = FileUtils.dp2px(context.getApplicationContext(), 2.5f);
		// A group with one row gets padding on every side; otherwise the first row gets top
		// padding, the last row bottom padding, and middle rows side padding only, so rows of one
		// group sit without gaps between them.
		if (getChildrenCount(groupPosition) == 1) {
			childView.setPadding(padding, padding, padding, padding);
		} else {
			if (childPosition == 0) {
				childView.setPadding(padding, padding, padding, 0);
			} else if (isLastChild) {
				childView.setPadding(padding, 0, padding, padding);
			} else {
				childView.setPadding(padding, 0, padding, 0);
			}
		}
		holder.groupIndex = groupPosition;
		// Fill the cells
		for (int i = 0; i < PictureGridAdapter.this.columns; i++) {
			View itemView = ((ViewGroup) childView).getChildAt(i);
			// For example, the second row (childPosition 1) and third cell (i 2) show picture 1 *
			// 3 + 2 = 5 of the group.
			int pictureIndex = childPosition * columns + i;
			holder.pictures[i].childIndex = pictureIndex;
			holder.pictures[i].groupIndex = groupPosition;
			holder.pictures[i].pictureView.setTag(null);
			// Only the last row can run past the end of the group; its extra cells are hidden.
			if (pictureIndex < groups.get(groupPosition).items.size()) {
				holder.pictures[i] = (PictureHolder) itemView.getTag();
				if (((PictureItem) groups.get(groupPosition).items.get(pictureIndex)).checked) {
					holder.pictures[i].checkView.setVisibility(View.VISIBLE);
				} else {
					holder.pictures[i].checkView.setVisibility(View.INVISIBLE);
				}
				itemView.setVisibility(View.VISIBLE);
				// The picture id, as text, keys the cache lookup and is also passed to the loader
				// as both path and cache key.
				String cacheKey = "" + ((PictureItem) groups.get(groupPosition).items.get(pictureIndex)).id;

				Bitmap bitmap = ImageCacheManager.getInstance().get(
						ImageCacheManager.thumbnailKey(cacheKey, imageSize, imageSize));
				if (bitmap != null) {
					holder.pictures[i].pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.pictures[i].pictureView.setImageBitmap(bitmap);

					holder.pictures[i].pictureView.setBackgroundResource(0);

				} else {
					// The placeholder is set before loading, so a reused cell does not keep the
					// previous picture while the new one loads.
					holder.pictures[i].pictureView.setScaleType(ImageView.ScaleType.CENTER);
					holder.pictures[i].pictureView.setImageResource(R.id.text);
					holder.pictures[i].pictureView.setBackgroundColor(placeholderColor);
					loadThumbnail(holder.pictures[i].pictureView, cacheKey, imageSize);
				}
			} else { // Hide cells past the end of the group
				// INVISIBLE rather than GONE keeps the empty cells' space, so the visible cells
				// keep their one-third width.
				itemView.setVisibility(View.INVISIBLE);
			}
		}
		return childView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rounds up: 7 pictures give 7 / 3 + 1 = 3 rows, while 6 pictures give exactly 2.
		int count = groups.get(groupPosition).items.size();
		// Rows needed for all pictures
		return count % columns != 0 ? count / columns + 1 : count / columns;
	}

	/**
	 * Per-cell state, stored as the cell view's tag.
	 */
	class PictureHolder {

		public ImageView pictureView;
		public ImageView checkView;
		public int childIndex;
		public int groupIndex;
	}

	/**
	 * Per-row state, stored as the row layout's tag; pictures holds the three cells from left to
	 * right.
	 */
	class PictureRowHolder {
		public PictureHolder[] pictures;
		public int groupIndex;
	}

}
