/*
 * Supplies the gallery's horizontal thumbnail strip. Each row is an inflated thumbnail item whose
 * image loads asynchronously through the shared ImageLoader: a placeholder shows first, then a
 * center-cropped bitmap replaces it on success. Paths come from setItems. In box mode each name is
 * mapped to a picture file and a cache file under the box directories; otherwise the path is used
 * directly. When a row is bound, its highlight comes from galleryActivity.currentIndex, while
 * setItemHighlighted repaints an already visible row in place.
 */
package com.fc.share.ui.activity.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.activity.box.BoxFiles;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

import java.util.ArrayList;

/**
 * 图片预览的adapter
 * 
 */
public class ThumbAdapter extends BaseAdapter {
    
    private GalleryActivity galleryActivity;
    private HorizontalListView1 listView;
    private ArrayList<String> items;
    private ThumbListView thumbListView;
    private String boxType;
    /**
     * Square pixel size requested for every thumbnail, converted from 70dp once; on a screen where
     * 70dp is 210 px both width and height are 210.
     */
    private int thumbSize;
    public ThumbAdapter(GalleryActivity activity,HorizontalListView1 listView,ThumbListView thumbListView,String boxType){
        galleryActivity = activity;
        this.listView = listView;
        this.thumbListView = thumbListView;
        this.boxType = boxType;
        thumbSize = FileUtils.dp2px(activity.getApplicationContext(), 70.0F);
    }
    
    /**
     * 加载一个缩略图
     */
    private void loadThumbnail(ImageRequest imageRequest, ImageView iv, int position, final int pathType) {
    	// The listener acts only on a non-null bitmap, so on cancel, start or error the
    	// placeholder set in getView stays in place.
    	ImageLoadListener createThumbSuccess = new ImageLoadListener() {
			
			@Override
			public void onLoadCancelled(ImageRequest imageRequest, View view) {}
			
			@Override
			public void onLoadStarted(ImageRequest imageRequest, View view) {}
			
			@Override
			public void onLoadComplete(ImageRequest imageRequest, View view, Bitmap bitmap) {
				if(bitmap!=null){
					// The cast relies on the view handed back being the ImageView that was passed
					// to load.
					ImageView iv = (ImageView) view;
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setImageBitmap(bitmap);
					// Clears the placeholder background colour so it does not show around the
					// loaded bitmap.
					iv.setBackgroundResource(0);
				}
			}
			
			@Override
			public void onLoadError(ImageRequest imageRequest, View view, ImageLoadError error) {}
		};
		ImageLoader.getInstance().load(imageRequest, iv, createThumbSuccess);
    }
    
    /**
     * 设置item高亮显示
     * @param position
     * @param selected
     */
    public void setItemHighlighted(int position,boolean selected){
    	// The index is a child index among the currently laid-out rows, not an adapter position;
    	// callers subtract getFirstVisiblePosition first. A missing child, such as a row scrolled
    	// away, is skipped.
    	View view = listView.getChildAt(position);
    	if(view == null)
    		return;
    	view = view.findViewById(R.id.rl);
    	view.setBackgroundColor(selected?galleryActivity.getResources().getColor(com.jalrazo.aaa.a.R.dimen.notification_main_column_padding_top):
    		galleryActivity.getResources().getColor(R.color.translucent));
    }

    /**
     *         设置数据
     *         @param pathList
     */
    public void setItems(ArrayList<String> pathList){
        items = pathList;
        
    }
    
    @Override
    public int getCount() {
        // Before setItems is called the strip reports zero rows instead of failing on the null
        // list.
        return items!=null?items.size():0;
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
        ThumbHolder holder = null;
        // A holder is built once per inflated view and kept in its tag, so recycled views skip the
        // findViewById lookups.
        if (convertView == null) {
            Logger.debug("tag", "holder position "+position+" is null");
            holder = new ThumbHolder();
            convertView = View.inflate(galleryActivity.getApplicationContext(), R.layout.view_gallery_thumbnail_item, null);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
        	Logger.debug("tag", "holder position "+position+" not null");
            holder = (ThumbHolder) convertView.getTag();
        }
        holder.position = position;
        final String path = items.get(position);
        
        // The highlight is recomputed on every bind, so a recycled view never keeps the highlight
        // of the row it showed before.
        holder.rootLayout.setBackgroundColor(position==galleryActivity.currentIndex?galleryActivity.getResources().getColor(com.jalrazo.aaa.a.R.dimen.notification_main_column_padding_top):
        	galleryActivity.getResources().getColor(R.color.translucent));
        
        //加载图片
        holder.icon.setScaleType(ImageView.ScaleType.CENTER);
        // Resetting to the placeholder before loading stops a recycled view from showing the
        // previous row's bitmap while the new one loads.
        holder.icon.setImageResource(com.jalrazo.aaa.a.R.id.text);
        holder.icon.setBackgroundColor(galleryActivity.getResources().getColor(com.jalrazo.aaa.a.R.dimen.notification_main_column_padding_top));
        
        final ImageRequest imageRequest = new ImageRequest();
        imageRequest.type = 1;
        imageRequest.mode = 3;
        String filePath;
        // In box mode, key and cachePath are the same cache file; for a name "abc" the source is
        // the picture directory plus "/abc" plus the suffix, and the cache file is the same name
        // in the cache directory.
        if(!TextUtils.isEmpty(boxType)&&boxType.equals("box")){ //箱子空间
        	filePath = BoxFiles.getPicDir() + "/" + path + ".fnkc";
        	String boxCacheDir = BoxFiles.getCacheDir() + "/" + path+ ".fnkc";
        	imageRequest.key = boxCacheDir;
        	imageRequest.fromBox = true;
            imageRequest.path = filePath; 
    		imageRequest.cachePath = boxCacheDir;
        }else{
        	// Outside box mode the path itself is both the cache key and the file to decode.
        	imageRequest.key = path;
        	imageRequest.path = path;
        }
		imageRequest.width = thumbSize;
		imageRequest.height = thumbSize;
		loadThumbnail(imageRequest, holder.icon, position, 1);
        
        return convertView;
    }
    
    /**
     * Holds the row's views and its bound position, so a recycled row can be rebound without new
     * lookups.
     */
    class ThumbHolder extends HolderBase{
        public RelativeLayout rootLayout;
        public ImageView icon;
        public int position;
    }
}
