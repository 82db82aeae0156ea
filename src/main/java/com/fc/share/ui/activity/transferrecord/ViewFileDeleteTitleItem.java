/*
 * Inflates the crumb layout into itself and shows a folder name set by setDirName. A click hands
 * the map from setClickData to the owning ViewFileDeleteTitle's navigateTo.
 */
package com.fc.share.ui.activity.transferrecord;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

import java.util.HashMap;

/**
 * One breadcrumb after the root: a click opens its folder and drops the crumbs after it.
 */
public class ViewFileDeleteTitleItem extends LinearLayout {
    private final ViewFileDeleteTitle title;
    private final TextView dirName;
    private HashMap<String, String> data;

    public ViewFileDeleteTitleItem(ViewFileDeleteTitle t) {
        super(t.getContext());
        title = t;
        View.inflate(getContext(), R.layout.view_page_file_title_item, this);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        dirName = (TextView) findViewById(R.id.dirName);
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // setClickData must run before any click, and its map must hold an integer "index"
                // entry. With no map set, or a non-numeric index, the click throws.
                title.navigateTo(data, Integer.parseInt(data.get("index")));
            }
        });
    }

    public void setDirName(String name) {
        dirName.setText(name);
    }

    public void setClickData(HashMap<String, String> data) {
        this.data = data;
    }

    public void select() {
        setSelected(true);
    }
}
