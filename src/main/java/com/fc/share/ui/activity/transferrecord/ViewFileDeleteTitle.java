/*
 * Shows the breadcrumb path for ViewFileDelete: a root label for the starting folder and one
 * ViewFileDeleteTitleItem per opened subfolder. init must run first to set the ViewFileDelete that
 * the root click and goBack call into. addTitleItem appends a crumb indexed by its position, and
 * navigateTo cuts the crumbs after an index and reloads that path.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.feiniaokc.fc.R;

import java.util.HashMap;

public class ViewFileDeleteTitle extends LinearLayout {
    private String currentPath;
    private ViewFileDelete fileDelete;
    private LinearLayout titleContainer;
    private LinearLayout titleRoot;
    private HorizontalScrollView scrollView;
    private String currentName;
    public ViewFileDeleteTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_page_file_tilte_layout, this);
        setId(R.id.title); // the name "title" also stands for a drawable, so the layout's id resolves to that
        initViews();
    }
    private void initViews() {
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        titleContainer = (LinearLayout) findViewById(R.id.linearlayout);
        titleRoot = (LinearLayout) findViewById(R.id.titleRoot);
        titleRoot.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Tapping the root drops every crumb and reloads the folder given to init.
                titleContainer.removeAllViews();
                fileDelete.loadDirectory(currentPath, 0);
            }
        });
    }
    private void scrollToEnd() {
        // Scrolls so the last crumb meets the right edge; e.g. crumbs 900 wide, root 200 and
        // screen 720 give 380, while zero or less means everything fits.
        int scrollX = titleContainer.getWidth() - AppConfig.screenWidth + titleRoot.getWidth();
        if (scrollX > 0) {
            scrollView.smoothScrollTo(scrollX, 0);
        }
    }
    public void goBack() {
        int count = titleContainer.getChildCount();
        // With no crumbs, Back leaves the delete screen; with one it returns to the root; with
        // more it selects and clicks the second-to-last crumb, e.g. child 2 of 4.
        if (count == 0) {
            fileDelete.exitFileDelete();
        } else if (count > 1) {
            ViewFileDeleteTitleItem titleItem = (ViewFileDeleteTitleItem) (titleContainer.getChildAt(count - 1-1));
            titleItem.select();
            titleItem.performClick();
        } else {
            titleRoot.performClick();
        }
    }
    public void init(ViewFileDelete fileDeleteView, String fileDir, String fileName) {
        fileDelete = fileDeleteView;
        currentPath = fileDir;
        currentName = fileName;
        ((TextView) titleRoot.findViewById(R.id.titleItem)).setText(currentName);
    }
    public void addTitleItem(final String fileDir, String fileName) {
        final ViewFileDeleteTitleItem titleItem = new ViewFileDeleteTitleItem(this);
        titleItem.setDirName(fileName);
        titleContainer.addView(titleItem);
        // Delayed so the width read in scrollToEnd includes the crumb just added, which is
        // measured on a later layout pass.
        titleContainer.postDelayed(new Runnable() {
            public void run() {
                scrollToEnd();
            }
        }, 100L);
        HashMap<String, String> data = new HashMap();
        data.put("index", "" + (titleContainer.getChildCount() - 1));
        data.put("name", fileName);
        data.put("path", fileDir);
        titleItem.setClickData(data);
    }
    public void navigateTo(HashMap<String, String> data, int groupPosition) {
        int index = Integer.valueOf(data.get("index"));
        int count = titleContainer.getChildCount();
        if (index != count - 1) {
            // Removes every crumb after the chosen one; e.g. 4 crumbs and index 1 remove 2 views
            // from position 2.
            titleContainer.removeViews(index + 1, count - index - 1);
        }
        fileDelete.loadDirectory(data.get("path"), groupPosition);
    }
}
