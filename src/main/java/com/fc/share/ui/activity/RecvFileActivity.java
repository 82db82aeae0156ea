/*
 * Lists the received files of one type and lets the user tick and delete them. initContent picks
 * the folder from the "type" extra through getTypeDir and hands it to ViewFileDelete. The public
 * methods updateSelectedCount, onFilesDeleted, setHasFiles and exitFileDelete are the hooks that
 * change this screen's state. The activity holds the edit-mode flag and the ticked count, and
 * every button label is drawn from that count. getTypeDir and getSaveDir are static, so the save
 * folders can be found without an instance.
 */
package com.fc.share.ui.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.activity.transferrecord.ViewFileDelete;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.io.File;

/**
 * Received files of one tile type (extra "type": 1 documents, 2 apps, 3 pictures, 4 music,
 * 5 videos), browsed and deleted through ViewFileDelete.
 */
public class RecvFileActivity extends BaseActivity implements ActionHandler, View.OnClickListener {
    /**
     * True while entries can be ticked; the back key leaves this mode before it navigates.
     */
    public boolean editMode;
    /**
     * Number of ticked entries; reset to 0 whenever edit mode is switched.
     */
    private int selectedCount;
    private ViewFileDelete fileDelete;
    private TextView noDataView;
    private Button editButton, selectAllButton, deleteButton;

    /**
     * Indexed by tile type minus one, so type 1 is "doc" and type 5 is "video".
     */
    private static final String[] TYPE_DIRS = {"doc", "apk", "picture", "music", "video"};

    /** The folder under the storage root that received files of this tile type go to. */
    public static String getTypeDir(int type) {
        // type must be 1 to 5; any other value throws ArrayIndexOutOfBoundsException. For example,
        // type 3 gives the root plus "/picture".
        return FileUtils.getRootPath() + "/" + TYPE_DIRS[type - 1];
    }

    /** The folder a received file of this name goes to, by its type. */
    public static String getSaveDir(String name) {
        // Maps the resolver's type to a tile type: 3 becomes 2, 5 becomes 3, 4 stays 4, 6 becomes
        // 5, and anything else becomes 1. So a name resolved as 5 goes to the "picture" folder,
        // and one resolved as 3 goes to "apk".
        int t = FileTypeResolver.getFileType(name);
        return getTypeDir(t == 3 ? 2 : t == 5 ? 3 : t == 4 ? 4 : t == 6 ? 5 : 1);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_recv_file);
        // A missing extra falls back to type 1. The same value indexes the title array and picks
        // the folder, so it must be 1 to 5.
        int type = getIntent().getIntExtra("type", 1);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitle(this, getResources().getStringArray(R.array.files_type_titles)[type - 1]);
        noDataView = (TextView) findViewById(R.id.noData);
        editButton = (Button) findViewById(R.id.edit);
        selectAllButton = (Button) findViewById(R.id.selectAll);
        deleteButton = (Button) findViewById(R.id.delete);
        editButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        fileDelete = (ViewFileDelete) findViewById(R.id.fileDelete);
        fileDelete.setActivity(this);
        fileDelete.setData(getTypeDir(type));
    }

    @Override
    public void onClick(View v) {
        if (v == editButton) {
            setEditMode(!editMode);
        } else if (v == selectAllButton) {
            // When every entry is already ticked, the button clears all ticks; otherwise it ticks
            // all and takes the count that selectAll returns.
            if (selectedCount > 0 && selectedCount == fileDelete.getFileNumber()) {
                fileDelete.deselectAll();
                selectedCount = 0;
            } else {
                selectedCount = fileDelete.selectAll();
            }
            // A delta of 0 only redraws the labels from the new count.
            updateSelectedCount(0);
        } else if (v == deleteButton && selectedCount > 0) {
            final DialogController dialog = new DialogController(this);
            dialog.createDialog(1, new DialogCallback() {
                @Override
                public void onLeftClick() {
                    dialog.cancelDialog();
                }

                @Override
                public void onRightClick() {
                    dialog.cancelDialog();
                    fileDelete.deleteSelected();
                }
            });
            dialog.showDeleteConfirm();
            dialog.show();
        }
    }

    private void setEditMode(boolean on) {
        editMode = on;
        // Entering and leaving edit mode both start from no ticks, matching clearSelection on the
        // list below.
        selectedCount = 0;
        editButton.setText(on ? R.string.files_cancel : R.string.files_edit);
        selectAllButton.setVisibility(on ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(on ? View.VISIBLE : View.GONE);
        updateSelectedCount(0);
        fileDelete.clearSelection();
    }

    /** Adds delta to the number of ticked entries and shows it. */
    public void updateSelectedCount(int delta) {
        selectedCount += delta;
        deleteButton.setText(getString(R.string.files_delete, selectedCount));
        // For example, 3 ticked out of 3 entries switches the label to select-none; 0 out of 0
        // does not count as all.
        boolean all = selectedCount > 0 && selectedCount == fileDelete.getFileNumber();
        selectAllButton.setText(all ? R.string.files_select_none : R.string.files_select_all);
    }

    public void deleteFile(File file) {
        FileUtils.deleteFile(file);
    }

    public void onFilesDeleted(boolean hasFiles) {
        // Leaving edit mode also resets the count and the labels before the empty-folder state is
        // applied.
        setEditMode(false);
        setHasFiles(hasFiles);
    }

    /** Each folder load starts by assuming it has entries; ViewFileDelete reports an empty one. */
    @Override
    public void showLoading() {
        setHasFiles(true);
        super.showLoading();
    }

    public void setHasFiles(boolean hasFiles) {
        noDataView.setVisibility(hasFiles ? View.GONE : View.VISIBLE);
        // With no files the edit button is disabled, so edit mode can't be entered on an empty
        // folder.
        editButton.setEnabled(hasFiles);
    }

    /** Back at the top folder leaves the screen. */
    public void exitFileDelete() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onBack() {
        // Back first leaves edit mode; only outside edit mode does it move up a folder.
        if (editMode) {
            setEditMode(false);
        } else {
            fileDelete.navigateUp();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            // Returning true consumes the key, so the default back handling never finishes the
            // activity directly.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
