/*
 * Shows the boxed videos as a list, smallest time first, with an empty-state view and an add
 * button that opens the video picker with request code 2. setData stores the activity and starts a
 * load: a worker thread reads and sorts the list and posts message 1, and handleMessage then sets
 * the empty view, the activity's edit button and hasData before passing the list to the adapter.
 * The results of the pick and manage screens reach restoreItems and removeItems, which edit the
 * same list in place.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BoxPageVideo extends RelativeLayout implements Handler.Callback {
    private RelativeLayout noDataView;
    private ImageView addButton;

    private List<BoxItem> items;
    private ListView listView;
    private BoxVideoAdapter adapter;
    private Handler handler;
    /**
     * Null until setData runs; getAty and the add button both depend on it.
     */
    private BoxContentActivity activity;

    /**
     * Returned by hasItems and changed only by a finished load or an edit, never read back from
     * items.
     */
    private boolean hasData;

    public BoxPageVideo(Context context) {
        super(context);
        View.inflate(context, R.layout.view_box_pagevideo, this);
        initViews();
    }

    private void initViews() {
        listView = ((ListView) findViewById(R.id.list));

        noDataView = (RelativeLayout) findViewById(R.id.noData);
        noDataView.setVisibility(View.INVISIBLE);

        addButton = (ImageView) findViewById(R.id.videoAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startActivityForResult(activity, BoxChoiceVideoActivity.class, 2, null);
            }
        });

        // Bound to the looper of the thread that builds the page, which is where handleMessage
        // later touches the views.
        handler = new Handler(this);
        adapter = new BoxVideoAdapter(this);

        listView.setAdapter(adapter);
    }

    private void getData() {
        activity.showLoading();
        new Thread() {
            @Override
            public void run() {
                // Each load replaces the list entirely; the views read it only after message 1 is
                // handled.
                items = BoxFiles.getVideoList();

                if (items.size() > 0) {
                    // Ascending by time, the reverse of the picture page: for times 9 and 5,
                    // compare(9, 5) returns 1, so 5 comes first.
                    Collections.sort(items, new Comparator<BoxItem>() {
                        @Override
                        public int compare(BoxItem lhs, BoxItem rhs) {
                            if (lhs.time > rhs.time) {
                                return 1;
                            } else if (lhs.time < rhs.time) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                handler.sendEmptyMessage(1);
            }
        }.start();

    }

    /**
     * Only the first item matching each path is removed, and the break also stops the loop from
     * using a cached len that is larger than the shortened list. hasData and the empty view change
     * only when the list ends up empty.
     */
    public void removeItems(ArrayList<String> paths) {
        if (items == null || paths == null) {
            return;
        }
        for (String p : paths) {
            if (items != null) {
                for (int i = 0, len = items.size(); i < len; i++) {
                    if (items.get(i).path.equals(p)) {
                        items.remove(i);
                        break;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();

        if (items.size() == 0) {
            hasData = false;

            noDataView.setVisibility(View.VISIBLE);
            activity.setEditVisibility(View.INVISIBLE);
        }
    }

    public boolean hasItems() {
        return hasData;
    }

    /**
     * Appends the chosen videos, the newest, so the list stays oldest first. selectedItems is
     * cleared and nulled so the same selection cannot be added twice.
     */
    public void restoreItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(AppConfig.selectedItems);
        AppConfig.selectedItems.clear();
        AppConfig.selectedItems = null;

        adapter.notifyDataSetChanged();

        noDataView.setVisibility(View.INVISIBLE);
        activity.setEditVisibility(View.VISIBLE);

        hasData = true;
    }

    public BaseActivity getAty() {
        return activity;
    }

    /**
     * Shallow copy for the manage screen; null until the first load has set items.
     */
    public List<BoxItem> getCurData() {
        if (items != null) {
            List<BoxItem> tempList = new ArrayList<>();
            tempList.addAll(items);
            return tempList;
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // hideLoading pairs with showLoading in getData; returning false lets the Handler run its
        // own handleMessage as well.
        if (msg.what == 1) {
            activity.hideLoading();
            if (items.size() > 0) {
                noDataView.setVisibility(View.INVISIBLE);
                activity.setEditVisibility(View.VISIBLE);
                hasData = true;
            } else {
                // 数据为空
                hasData = false;

                noDataView.setVisibility(View.VISIBLE);
                activity.setEditVisibility(View.INVISIBLE);
            }

            // The adapter gets the list in both branches, so an empty load also reaches the list
            // view.
            adapter.setData(items);
        }
        return false;
    }

    public void setData(BoxContentActivity activity) {
        this.activity = activity;

        getData();
    }
}
