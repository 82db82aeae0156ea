/*
 * Shows the box's pictures with check marks and moves the ticked ones out to the storage root.
 * initContent takes the list from manageItems and builds a parallel checked array and a row
 * adapter. refresh keeps the move-out button enabled only while something is ticked. moveOut works
 * on a worker thread and hands back the box paths that actually left. A subclass can change the
 * list, title and thumbnail type through manageItems, titleRes and fileType.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.event.EventBus;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks box pictures (AppConfig.picManageItems) and moves them out of the box into the app's
 * folder. Returns RESULT_OK with the removed paths in the "list" extra.
 */
public class BoxPicManageActivity extends BoxScreenActivity {
    /**
     * The same list object that manageItems returns, or a new empty list when that is null.
     */
    protected List<BoxItem> items;
    /**
     * One flag per item, in the same order.
     */
    private boolean[] checked;
    private BaseAdapter adapter;
    private Button okButton;

    protected List<BoxItem> manageItems() {
        return AppConfig.picManageItems;
    }

    protected int titleRes() {
        return R.string.box_manage_pic;
    }

    /** The loader's file type: 3 a picture, 5 a video frame. */
    protected int fileType() {
        return 3;
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_box_choice);
        EventBus.getInstance().register(this);
        ViewTitle title = findViewById(R.id.viewTitle);
        title.initTitleRes(this, titleRes());
        // A null list shows the empty view instead of failing.
        items = manageItems() != null ? manageItems() : new ArrayList<BoxItem>();
        checked = new boolean[items.size()];
        findViewById(R.id.noData).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        ListView listView = findViewById(R.id.list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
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
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = View.inflate(BoxPicManageActivity.this, R.layout.item_box_file, null);
                }
                BoxItem item = items.get(position);
                ((TextView) view.findViewById(R.id.name)).setText(item.name);
                ((ImageView) view.findViewById(R.id.check)).setImageResource(checked[position]
                        ? R.drawable.ph_check_on : R.drawable.ph_check_off);
                // The thumbnail loads at 48 dp through the shared box loader, so it uses the same
                // cache file as the picture page's grid.
                BoxPicAdapter.loadBoxThumbnail(item, fileType(), FileUtils.dp2px(getApplicationContext(), 48F),
                        (ImageView) view.findViewById(R.id.icon));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                checked[position] = !checked[position];
                refresh();
            }
        });

        okButton = findViewById(R.id.ok);
        okButton.setText(R.string.box_move_out);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveOut();
            }
        });
        // Runs after setOnClickListener, which would make the button clickable, so the button
        // starts unclickable while nothing is ticked.
        refresh();
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        boolean any = false;
        for (boolean b : checked) {
            any |= b;
        }
        okButton.setClickable(any);
        okButton.setBackgroundResource(any ? R.drawable.box_btn_on : R.drawable.box_btn_off);
    }

    /** Moves the ticked files out on a worker thread and returns their box paths. */
    private void moveOut() {
        showLoading();
        // Ticked items are gathered before the worker starts, so later ticks don't change what is
        // moved.
        final List<BoxItem> chosen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                chosen.add(items.get(i));
            }
        }
        new Thread() {
            @Override
            public void run() {
                final ArrayList<String> removed = new ArrayList<>();
                for (BoxItem item : chosen) {
                    // Items go to the storage root under their shown name. A failed move stays in
                    // the box and is left out of the result.
                    if (BoxFiles.moveOut(item, FileUtils.getRootPath())) {
                        // The old box path is returned, which no longer exists after a successful
                        // move, so callers can match and drop their items by path.
                        removed.add(item.path);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        Intent data = new Intent();
                        // RESULT_OK comes back with an empty list even when nothing moved.
                        data.putStringArrayListExtra("list", removed);
                        setResult(RESULT_OK, data);
                        close();
                    }
                });
            }
        }.start();
    }
}
