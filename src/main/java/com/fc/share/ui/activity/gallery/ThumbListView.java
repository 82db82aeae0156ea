/*
 * Wraps a horizontal list of thumbnails and keeps its highlight in step with the gallery. setData
 * must run first: it creates the adapter and stores the start position. When the window gains
 * focus, the list jumps there and currentPosition is set. selectItem moves the highlight from
 * currentPosition to a new position. It repaints visible rows in place, scrolls when the target is
 * the last visible row, and otherwise calls setSelection. Item clicks go to the activity's
 * scrollToPage unless the clicked position is already current.
 */
package com.fc.share.ui.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fc.share.data.AppConfig;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.util.ArrayList;

/**
 * 缩略图ListView
 *
 */
public class ThumbListView extends LinearLayout implements AdapterView.OnItemClickListener{
    
    //图片缩略图用水平滚动的ListView
    private HorizontalListView1 listView;
    
    private ThumbAdapter adapter;
    
    private GalleryActivity galleryActivity;
    
    /**
     * Adapter position of the highlighted thumbnail, needed to clear the old highlight when
     * another one is chosen.
     */
    private int currentPosition = 0;
    /**
     * 起始跳转位置,即初始化时的位置
     */
    private int initialPosition = 0;

    public ThumbListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        View.inflate(context, R.layout.view_thumblistview, this);
        
        initView();
    }

    /**
     * 初始化布局控件
     */
    private void initView() {
        listView = (HorizontalListView1) this.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }
    
    /**
     * 选中某个Item,效果：该item的背景高亮
     * @param position
     */
    public void selectItem(int position){
    	// 选择position
		// 取listview的第一个和最后一个可见元素
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		// Only positions strictly between the first and last visible rows are repainted in place.
		// With first=3, last=7, moving from 4 to 5 clears child 1 and highlights child 2. A target
		// equal to first falls through to setSelection.
		if(first < position && position < last){
			// 如果position处于首末之间，则仅改变背景色
			if(first <= currentPosition && currentPosition <= last)
				adapter.setItemHighlighted(currentPosition - first, false);
			adapter.setItemHighlighted(position - first, true);
		}else if(position == last){
			// 如果跳转至结尾处，则滚动到结尾处
			int index = last - first;
			// Index among visible children of the last row; with first=3, last=7 this is child 4.
			View view = listView.getChildAt(index);
			if(view != null){
				// Pixels by which the last row overhangs the screen edge; a right edge of 1150 on
				// a 1080-wide screen scrolls by 70.
				int w = view.getRight() - AppConfig.screenWidth;
				listView.scrollToOffset(w);
				adapter.setItemHighlighted(currentPosition - first, false);
				adapter.setItemHighlighted(index, true);
			}
		}else{
			// 目标位置位于不可见区域时，跳转
			listView.setSelection(position);
		}
		currentPosition = position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {        
    	// Clicking the page already shown triggers no scroll.
    	if(galleryActivity.currentIndex!=position){
    		galleryActivity.scrollToPage(position);
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if(hasFocus){
    		int cw = FileUtils.dp2px(getContext(), 70.0F);
    		// This is how many 70dp thumbnails fit across the screen, e.g. 1080 / 210 = 5. The
    		// list jumps only when the start lies beyond that first screenful (index 5 on).
    		int count = AppConfig.screenWidth/cw;
    		if(initialPosition >= count){
    			listView.setSelection(initialPosition);
    		}else{
    			listView.setSelection(0);
    		}
    		// Keeps currentPosition matching the start, so the first selectItem clears the right
    		// row.
    		currentPosition = initialPosition;
    	}
    }

    /**
     * 设置图片数据
     * @param filePathList
     */
    public void setData(GalleryActivity activity, ArrayList<String> filePathList,int position,String boxType){
    	galleryActivity = activity;
        // A new adapter replaces any earlier one on each call; the list view must already exist,
        // which the constructor ensures through initView.
        adapter = new ThumbAdapter(activity,listView,this,boxType);
        adapter.setItems(filePathList);
        listView.setAdapter(adapter);
        initialPosition = position;
    }
}
