/*
 * Binds a list of FileItem rows, each showing a name, a formatted size and an icon, with a delete
 * area that reports the row position to a DialogCallback. getView reuses rows through ViewHolder
 * and picks the icon from the item's type. Type 1 items are FileInfo and use their own fileType
 * and directory flag; other types map straight to a thumbnail category. loadThumbnail requests
 * thumbnails through ImageLoader, tags the ImageView with the path and swaps in the bitmap when
 * loading completes.
 */
package com.fc.share.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.ui.bean.FileItem;
import com.fc.share.util.FileUtils;

import java.util.List;

public class SelectableListAdapter extends BaseAdapter{
	private List<FileItem> items;
	private DialogCallback callback;
	private Context context;
	public SelectableListAdapter(Context context, List<FileItem> items, DialogCallback callback){
		this.items = items;
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Sets a placeholder of scale type, foreground image and background shape, which stays until a
	 * thumbnail replaces it.
	 */
	public void setImageStyle(ImageView iv, ScaleType type, int bgId, int imgId){
		iv.setScaleType(type);
		iv.setImageResource(imgId);
		iv.setBackgroundResource(bgId);
	}

	/**
	 * Builds a request with sourceType 1, uri and filePath both set to imagePath, and width and
	 * height both set to fixedSize. Callers pass 100 for categories 3, 4 and 5, and 0 for category
	 * 2.
	 */
	public void loadThumbnail(final ImageView imageView, String imagePath, int category, int fixedSize){
		ImageRequest req = new ImageRequest();
		req.sourceType = 1;
		req.uri = imagePath;
		req.category = category;
		req.filePath = imagePath;
		req.width =fixedSize;
		req.height =fixedSize;
		imageView.setTag(imagePath);
		ImageLoader.getInstance().load(req, imageView, new ImageLoadListener() {
			@Override
			public void onLoadStarted(ImageRequest request, View view) {
			}
			@Override
			public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
				// A bitmap is applied only if one was produced and the view's tag is still set. It
				// then fills the view with CENTER_CROP and the placeholder background is removed.
				// Errors and cancels leave the placeholder.
				if(bitmap != null && imageView.getTag() != null){
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundResource(0);
				}
			}
			@Override
			public void onLoadError(ImageRequest request, View view, ImageLoadError error) {
			}
			@Override
			public void onLoadCancelled(ImageRequest request, View view) {
			}
		});
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (items == null) ? 0 : items.size();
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
		ViewHolder viewHolder = null;
		View view = convertView;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			view = View.inflate(context, R.layout.dialog_managefile_item, null);

			viewHolder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl);
			viewHolder.deleteLayout = (RelativeLayout) view.findViewById(R.id.deleteRL);
			viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
			viewHolder.coverView = (ImageView) view.findViewById(R.id.iconCover);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.sizeView = (TextView) view.findViewById(R.id.size);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		FileItem fileItem = items.get(position);
		int fileType = fileItem.type;
		viewHolder.position = position;
		viewHolder.nameView.setText(fileItem.name);
		viewHolder.sizeView.setText(FileUtils.formatFileSize(fileItem.size));
		// Clearing the tag means a thumbnail that completes for this reused view after it was
		// rebound to a static icon fails the tag check and is not drawn; loadThumbnail sets the
		// tag again when it is needed. The cover overlay is hidden by default and shown only for
		// the types below that set it.
		viewHolder.iconView.setTag(null);
		viewHolder.coverView.setVisibility(View.GONE);
		// type 1 items carry their own sub type that selects the icon
		if(fileType == 1){
			FileInfo fi = (FileInfo) items.get(position);
			if (fi.isDirectory) {
				// Directories get a fixed icon stretched with FIT_XY and no background shape.
				viewHolder.iconView.setScaleType(ScaleType.FIT_XY);
				viewHolder.iconView.setImageResource(com.ads.sdk.res.R.id.tt_appdownloader_download_size);
				viewHolder.iconView.setBackgroundResource(0);
			}else if(fi.fileType == 3){
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_app, com.ads.sdk.res.R.id.right);
				loadThumbnail(viewHolder.iconView, fileItem.path, 2, 0);
			} else if(fi.fileType == 5){
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_picture, com.ads.sdk.res.R.id.text);
				loadThumbnail(viewHolder.iconView, fileItem.path, 3, 100);
			} else if(fi.fileType == 6){
				viewHolder.coverView.setVisibility(View.VISIBLE);
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, com.ads.sdk.res.R.id.confirm_tv, com.ads.sdk.res.R.id.time);
				loadThumbnail(viewHolder.iconView, fileItem.path, 5, 100);
			} else if(fi.fileType == 4){
				viewHolder.coverView.setVisibility(View.VISIBLE);
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, com.ads.sdk.res.R.id.chronometer, com.ads.sdk.res.R.id.tag_unhandled_key_event_manager);
				loadThumbnail(viewHolder.iconView, fileItem.path, 4, 100);
			} else {
				// Other sub types take a static icon from FileTypeResolver by fileType and name,
				// with no thumbnail.
				viewHolder.iconView.setScaleType(ScaleType.FIT_XY);
				viewHolder.iconView.setBackgroundResource(0);
				viewHolder.iconView.setImageResource(FileTypeResolver.getFileIcon(fi.fileType, fileItem.name));
			}
		}else{
			// Other item types map directly: 3 to category 3, 2 to category 2, and 5 and 4 with
			// the cover to categories 5 and 4. No other type sets an icon in this pass.
			if(fileType == 3){
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_picture, com.ads.sdk.res.R.id.text);
				loadThumbnail(viewHolder.iconView, fileItem.path, 3, 100);
			} else if(fileType == 2){
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, R.drawable.bg_shape_file_app, com.ads.sdk.res.R.id.right);
				loadThumbnail(viewHolder.iconView, fileItem.path, 2, 0);
			} else if(fileType == 5){
				viewHolder.coverView.setVisibility(View.VISIBLE);
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, com.ads.sdk.res.R.id.confirm_tv, com.ads.sdk.res.R.id.time);
				loadThumbnail(viewHolder.iconView, fileItem.path, 5, 100);
			} else if(fileType == 4){
				viewHolder.coverView.setVisibility(View.VISIBLE);
				setImageStyle(viewHolder.iconView, ScaleType.CENTER, com.ads.sdk.res.R.id.chronometer, com.ads.sdk.res.R.id.tag_unhandled_key_event_manager);
				loadThumbnail(viewHolder.iconView, fileItem.path, 4, 100);
			}
		}
		viewHolder.deleteLayout.setTag(viewHolder);
		// A new listener is attached on each bind, so the captured position always matches the row
		// currently shown.
		viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onItemClick(position);
			}
		});
		return view;
	}

	/**
	 * Views of one row, stored as the row's tag so reused rows skip findViewById. position is
	 * updated on each bind.
	 */
	class ViewHolder {
		public RelativeLayout rootLayout;
		public RelativeLayout deleteLayout;
		public ImageView iconView;
		public ImageView coverView;
		public TextView nameView;
		public TextView sizeView;
		public int position;
	}
}
