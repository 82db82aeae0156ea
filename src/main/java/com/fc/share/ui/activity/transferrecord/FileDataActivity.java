/*
 * Lists the paths from the "paths" extra, folders first, and opens folders in place. Each level
 * shown is pushed onto shown, and setList puts the top level into the adapter. onBack pops one
 * level and finishes only at the first one; the hardware Back key goes to the same onBack.
 */
package com.fc.share.ui.activity.transferrecord;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only list of the files given in the extra "paths"; a folder opens in place and Back
 * returns to the list before it.
 */
public class FileDataActivity extends BaseActivity implements ActionHandler {
    private FileDataAdapter adapter;
    private View noDataView;
    /**
     * A stack of the levels shown; the last entry is on screen and the first is the list from the
     * extra.
     */
    private final ArrayList<List<FileInfo>> shown = new ArrayList<>();

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_file_list);
        String title = getIntent().getStringExtra("title");
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitle(this, title != null ? title : getString(R.string.files_data_title));
        noDataView = findViewById(R.id.noData);
        adapter = new FileDataAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        List<File> files = new ArrayList<>();
        ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
        if (paths != null) {
            for (String p : paths) {
                files.add(new File(p));
            }
        }
        // A missing extra gives an empty level, which shows the noData view.
        show(files.toArray(new File[0]));
    }

    public void openFolder(FileInfo folder) {
        // listFiles returns null when the path is not a readable directory; show treats that as an
        // empty level but still pushes it, so Back returns from it.
        show(new File(folder.path).listFiles());
    }

    private void show(File[] files) {
        List<FileInfo> folders = new ArrayList<>();
        List<FileInfo> others = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                // Paths that no longer exist are skipped.
                if (!f.exists()) continue;
                FileInfo info = new FileInfo();
                info.name = f.getName();
                info.path = f.getPath();
                info.lastModified = f.lastModified();
                info.isDirectory = f.isDirectory();
                // Folders get type 1 and size 0; files get the resolver's type and their length.
                info.type = info.isDirectory ? 1 : FileTypeResolver.getFileType(info.name);
                info.size = info.isDirectory ? 0 : f.length();
                (info.isDirectory ? folders : others).add(info);
            }
        }
        FileUtils.sortFiles(folders);
        FileUtils.sortFiles(others);
        // Folders and files are sorted separately, then the files are appended after the folders.
        folders.addAll(others);
        // Every call pushes a level, even an empty one, so each openFolder matches one Back.
        shown.add(folders);
        setList(folders);
    }

    private void setList(List<FileInfo> list) {
        adapter.setFiles(list);
        noDataView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBack() {
        // With the first list and two opened folders, shown holds 3 levels; Back drops to 2 and
        // shows the first folder's contents again.
        if (shown.size() > 1) {
            shown.remove(shown.size() - 1);
            setList(shown.get(shown.size() - 1));
        } else {
            ActivityNavigator.finishActivity(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is always consumed, so it steps back a folder level instead of closing the
        // activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
