/*
 * Item view that binds one gallery image. setData stores the position, path and selection flag,
 * then paints the container background for the selection. It also installs a click handler that
 * asks the gallery to scroll to this page, and starts the 70dp thumbnail load. setItemSelected
 * later repaints the same background and updates the flag the click handler reads. Both methods
 * need galleryActivity, container and thumbnailView to be set before they are called.
 */
package com.fc.share.ui.activity.gallery;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrazo.aaa.a.R;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;

public class ThumbItem  extends RelativeLayout{
	
	private GalleryActivity galleryActivity;
	
	private RelativeLayout container;
	private ImageView thumbnailView;
	
	/**
	 * These fields are read through ThumbItem.this when a click happens, so a later
	 * setItemSelected or setData changes what an existing listener does.
	 */
	private int position;
	private String imagePath;
	private boolean selected;
	
	public void setData(int position, String path, boolean selected){
		this.imagePath = path;
		this.position = position;
		this.selected = selected;
		
		
		container.setBackgroundColor(selected?galleryActivity.getResources().getColor(R.dimen.notification_main_column_padding_top):
			galleryActivity.getResources().getColor(com.feiniaokc.fc.R.color.translucent));
		
		//点击事件
		container.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click on the already selected item does nothing, so the gallery is not asked
				// to scroll to the page it is already showing.
				if(!ThumbItem.this.selected){
					galleryActivity.scrollToPage(ThumbItem.this.position);
				}
			}
		});
		
		
		//加载图片
		thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
		// Placeholder image and background shown until the loader delivers a bitmap.
		thumbnailView.setImageResource(R.id.text);
		thumbnailView.setBackgroundColor(galleryActivity.getResources().getColor(R.dimen.notification_main_column_padding_top));
		
		int size = FileUtils.dp2px(galleryActivity.getApplicationContext(), 70.0F);
		ImageRequest imageRequest = new ImageRequest();
		imageRequest.type = 1;
		imageRequest.mode = 3;
		// The path serves as both cache key and source, so items with the same path share one
		// cached thumbnail.
		imageRequest.path = imageRequest.key = imagePath;
		imageRequest.width = size;
		imageRequest.height = size;
		ImageLoadListener createThumbSuccess = new ImageLoadListener() {
			
			@Override
			public void onLoadCancelled(ImageRequest imageRequest, View view) {}
			
			@Override
			public void onLoadStarted(ImageRequest imageRequest, View view) {}
			
			@Override
			public void onLoadComplete(ImageRequest imageRequest, View view, Bitmap bitmap) {
				// On a null bitmap or any other callback the placeholder stays.
				if(bitmap!=null){
					Logger.debug("tag", "get thumb success");
					ImageView iv = (ImageView) view;
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setImageBitmap(bitmap);
					iv.setBackgroundResource(0);
				}
			}
			
			@Override
			public void onLoadError(ImageRequest imageRequest, View view, ImageLoadError error) {}
		};
		ImageLoader.getInstance().load(imageRequest, thumbnailView, createThumbSuccess);
	}
	
	/**
	 * 设置此项是否被选中
	 * @param selected
	 */
	public void setItemSelected(boolean selected){
		this.selected = selected;
		
		container.setBackgroundColor(selected?galleryActivity.getResources().getColor(R.dimen.notification_main_column_padding_top):
			galleryActivity.getResources().getColor(com.feiniaokc.fc.R.color.translucent));
	}

	protected ThumbItem() {
		super(null);
	}
}
