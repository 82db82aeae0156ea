/*
 * Turns TransferDataStore's history into a two-line list. The first line says received or sent
 * with a file count; the second joins the file names. A parallel list keeps each row's file
 * locations in the same order, so a click position maps straight to its paths. Those paths are
 * passed to FileDataActivity under "paths".
 */
package com.fc.share.ui.activity.transferrecord;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.TransferDataStore;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The past transfers TransferDataStore keeps, newest first; a row opens its files in
 * FileDataActivity.
 */
public class TransferRecordActivity extends BaseActivity implements ActionHandler {

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_file_list);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitle(this, getString(R.string.files_record_title));
        List<HashMap<String, String>> rows = new ArrayList<>();
        // Index i here belongs to row i in rows; both lists are filled in the same loop.
        final List<ArrayList<String>> paths = new ArrayList<>();
        for (ModelTask task : TransferDataStore.getInstance().getHistory()) {
            ArrayList<String> files = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            for (ModelCategoryList list : task.data.data) {
                for (ModelCategoryItem item : list.dataList) {
                    for (ModeFileInfor f : item.fileList) {
                        // A received task (type 9) holds its files where they were saved.
                        files.add(task.type == 9 ? f.getSavePath() : f.url);
                        // The separator goes only between names, e.g. "a.jpg、b.mp3".
                        names.append(names.length() > 0 ? "、" : "").append(f.name);
                    }
                }
            }
            HashMap<String, String> row = new HashMap<>();
            // The count is every file across all categories and items, not the number of
            // sub-tasks.
            row.put("title", getString(task.type == 9 ? R.string.files_record_recv : R.string.files_record_send, files.size()));
            row.put("names", names.toString());
            rows.add(row);
            paths.add(files);
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "names"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The clicked row's position indexes paths directly because both lists share
                // order.
                bundle.putStringArrayList("paths", paths.get(position));
                ActivityNavigator.startActivity(TransferRecordActivity.this, FileDataActivity.class, bundle);
            }
        });
        TextView noData = (TextView) findViewById(R.id.noData);
        noData.setText(R.string.files_record_empty);
        // The empty text shows only when the history has no tasks.
        noData.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is consumed and goes to onBack, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
