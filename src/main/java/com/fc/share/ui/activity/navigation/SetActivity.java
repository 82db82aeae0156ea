/*
 * Shows and edits the app's settings: the storage root folder, cache clearing and five on/off
 * switches. initSettings copies the saved values into fields, and onBack writes them back; the
 * back key also calls onBack, so changes are saved only when the screen is left that way.
 * Measuring and clearing the cache run on worker threads. When they finish they send message 1 or
 * 2 to handler, and handleMessage then updates the cache text and enables the clean-cache row
 * again. getStorageItems builds the storage choices for the path dialog and marks the one that
 * matches rootPath.
 */
package com.fc.share.ui.activity.navigation;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.TransferDataStore;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.model.StorageInfo;
import com.fc.share.ui.model.StorageItem;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetActivity extends BaseActivity implements Handler.Callback, ActionHandler {
    private ViewTitle viewTitle;

    private String rootPath;  //文件存储根目录
    /**
     * The text label for rootPath that is shown to the user; it is saved alongside rootPath.
     */
    private String storageShowPath;

    private FrameLayout storageLayout;
    private FrameLayout cleanCacheLayout;
    private TextView storagePathView;
    private TextView cacheView;

    /**
     * Index i is the same setting in both arrays: 0 connect confirm, 1 share over mobile network,
     * 2 show system apps, 3 show hidden files, 4 auto update. These match the keys written in
     * onBack.
     */
    private ImageView[] switchButtons;
    private boolean[] switchStates;

    /**
     * Written on the worker thread in calculateCacheSize and read on the main thread once message
     * 1 arrives.
     */
    private long cacheSize;
    private Handler handler;

    /**
     * Filled on the first call to getStorageItems and reused after that.
     */
    private List<StorageInfo> storages;

    /**
     * Full path of the avatar file copy inside the file cache folder. It is left out of both the
     * size count and the deletion. It stays null when no avatar file exists.
     */
    private String keepPath;

    /**
     * Adds up file sizes through every subfolder. A missing, unreadable or empty folder counts as
     * 0. For example, a folder holding a 3-byte file and a subfolder with 5 bytes of files gives
     * 8.
     */
    private long getDirSize(File file) {
        File[] files = file.listFiles();
        if (files == null || files.length <= 0) {
            return 0;
        }
        long size = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                size += getDirSize(f);
            } else {
                size += FileUtils.getFileSize(f);
            }
        }
        return size;
    }

    /**
     * Deletes files only, never folders, so the folder tree remains after clearing. The kept file
     * is matched by exact string equality with getPath, so keepPath must be built the same way, as
     * the folder path plus "/" plus the name.
     */
    private void deleteFilesExcept(File file, String keepPath) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                    return;
                }
                for (File f : files) {
                    deleteFilesExcept(f, keepPath);
                }
            } else {
                String path = file.getPath();
                if (!path.equals(keepPath)) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onBack() {
        // Every setting is persisted here, whether or not it changed, including a storage path
        // picked in the dialog.
        PrefsHelper.getInstance().putString("set_storage_showpath", storageShowPath);
        PrefsHelper.getInstance().putString("rootPath", rootPath);
        PrefsHelper.getInstance().putBoolean("set_connect_confirm", switchStates[0]);
        PrefsHelper.getInstance().putBoolean("set_share_mobilenet", switchStates[1]);
        PrefsHelper.getInstance().putBoolean("set_show_sysapp", switchStates[2]);
        PrefsHelper.getInstance().putBoolean("set_show_hidefile", switchStates[3]);
        PrefsHelper.getInstance().putBoolean("set_auto_update", switchStates[4]);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_set);
        // initViews must run first, because initSettings writes into the arrays and views it
        // creates.
        initViews();
        initSettings();
    }

    private void initViews() {
        handler = new Handler(this);
        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.initTitleRes(this, R.string.main_navigation_set);

        storageLayout = (FrameLayout) findViewById(R.id.settings_storage);
        cleanCacheLayout = (FrameLayout) findViewById(R.id.settings_cleancache);
        storagePathView = (TextView) findViewById(R.id.settings_storage_path);
        cacheView = (TextView) findViewById(R.id.settings_cache);

        // Both arrays have five slots, which matches the loop bound in initSettings.
        switchStates = new boolean[5];
        switchButtons = new ImageView[5];
        switchButtons[0] = (ImageView) findViewById(R.id.settings_connect_button);
        switchButtons[1] = (ImageView) findViewById(R.id.settings_sharenet_button);
        switchButtons[2] = (ImageView) findViewById(R.id.settings_showSysApp_button);
        switchButtons[3] = (ImageView) findViewById(R.id.settings_showHideFile_button);
        switchButtons[4] = (ImageView) findViewById(R.id.settings_autoUpdate_button);


        if (FileUtils.fileExists(AppConfig.userInfo.headName)) {
            // Built from the cache folder plus the avatar's file name, not from headName itself,
            // so it points at the cached copy.
            keepPath = FileUtils.getFileCacheDir() + "/" + FileUtils.getFileName(AppConfig.userInfo.headName);
        }
    }

    private void initSettings() {
        // When nothing is saved, the paths are empty strings, auto update defaults to on and the
        // other switches to off.
        rootPath = PrefsHelper.getInstance().getString("rootPath", "");
        storageShowPath = PrefsHelper.getInstance().getString("set_storage_showpath", "");
        switchStates[0] = PrefsHelper.getInstance().getBoolean("set_connect_confirm", false);
        switchStates[1] = PrefsHelper.getInstance().getBoolean("set_share_mobilenet", false);
        switchStates[2] = PrefsHelper.getInstance().getBoolean("set_show_sysapp", false);
        switchStates[3] = PrefsHelper.getInstance().getBoolean("set_show_hidefile", false);
        switchStates[4] = PrefsHelper.getInstance().getBoolean("set_auto_update", true);

        storagePathView.setText(storageShowPath);
        storageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogController dialog = new DialogController(SetActivity.this);
                // On confirm, the chosen item's path and label replace the fields and the label
                // text; nothing is saved until onBack.
                dialog.createDialog(10, new DialogCallback() {
                    @Override
                    public void onCancel() {
                        dialog.cancelDialog();
                    }

                    @Override
                    public void onConfirm() {
                        dialog.cancelDialog();
                        rootPath = dialog.getSelectedItem().path;
                        storageShowPath = dialog.getSelectedItem().showPath;
                        storagePathView.setText(storageShowPath);
                    }
                });
                // The list is rebuilt on each click, so its selected mark follows the current
                // rootPath.
                dialog.showStorePathList(getStorageItems());
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        // A placeholder shown until message 1 brings the real size.
        cacheView.setText("当前缓存 --");
        cleanCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCacheDialog();
            }
        });
        // Stays unclickable until calculateCacheSize posts message 1, so clearing cannot start
        // before a size is shown. Set after the listener, which makes the view clickable.
        cleanCacheLayout.setClickable(false);  //默认都是禁止点击的

        // Starts after the row is made unclickable, so its result arrives while the row is still
        // disabled.
        calculateCacheSize();
        for (int i = 0; i < 5; i++) {
            // The tag carries the index, so one shared listener shape can find which switch was
            // tapped.
            switchButtons[i].setTag(i);
            switchButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Integer set above; it is turned into a string and parsed back
                    // to an index.
                    int index = Integer.valueOf(v.getTag().toString());
                    switchStates[index] = !switchStates[index];
                    if (switchStates[index]) {
                        switchButtons[index].setBackgroundResource(com.sdk.ad.res.R.id.tt_video_time_play);
                    } else {
                        switchButtons[index].setBackgroundResource(com.sdk.ad.res.R.id.tt_video_time_left_time);
                    }
                }
            });
            // The starting background comes from the loaded state, using the same two resources as
            // the toggle.
            if (switchStates[i]) {
                switchButtons[i].setBackgroundResource(com.sdk.ad.res.R.id.tt_video_time_play);
            } else {
                switchButtons[i].setBackgroundResource(com.sdk.ad.res.R.id.tt_video_time_left_time);
            }
        }
    }

    private void showClearCacheDialog() {
        final DialogController dialog = new DialogController(this);
        // Only the right button clears the cache; the left button and cancel just close the
        // dialog.
        dialog.createDialog(1, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.cancelDialog();
            }

            @Override
            public void onRightClick() {
                dialog.cancelDialog();
                clearCache();
            }

            @Override
            public void onCancel() {
                dialog.cancelDialog();
            }
        });

        dialog.setTitleRes(R.string.dialog_title_warm);
        dialog.setContentTextRes(R.string.dialog_title_clean_cache);
        dialog.setRightButtonTextRes(com.sdk.ad.res.R.string.tt_tip);
        dialog.setLeftButtonTextRes(com.sdk.ad.res.R.string.tt_open_landing_page_app_name);
        dialog.setRightButtonBackground(com.sdk.ad.res.R.id.tt_video_traffic_tip_tv);

        dialog.show();
    }

    private void clearCache() {
        // Turned off again so that a second clear cannot start before message 2 enables the row.
        cleanCacheLayout.setClickable(false);
        new Thread() {
            @Override
            public void run() {
                /*删除除头像文件外的文件*/
                if (!TextUtils.isEmpty(keepPath)) {
                    // When an avatar is kept, only the other files go and the folders remain;
                    // otherwise the whole file cache folder is passed to deleteFile.
                    deleteFilesExcept(new File(FileUtils.getFileCacheDir()), keepPath);
                } else {
                    FileUtils.deleteFile(new File(FileUtils.getFileCacheDir()));
                }

                //删除本地数据储存
                FileUtils.deleteFile(new File(FileUtils.getDataCacheDir()));
                //删除缓存
                TransferDataStore.getInstance().clear();
                // The handler was made on the main thread, so handleMessage runs there and can
                // touch views.
                handler.sendEmptyMessage(2);
            }
        }.start();
    }

    private void calculateCacheSize() {
        new Thread() {
            @Override
            public void run() {
                // Example: 2000 bytes of data cache plus 5000 of file cache minus a 1000-byte
                // avatar gives 6000.
                cacheSize = getDirSize(new File(FileUtils.getDataCacheDir()));
                cacheSize += getDirSize(new File(FileUtils.getFileCacheDir()));
                cacheSize -= FileUtils.getPathSize(keepPath);
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 shows the measured size and message 2 confirms a clear; both enable the row
        // again. Any other message returns false unhandled, and so do these two.
        if (msg.what == 1) {
            cleanCacheLayout.setClickable(true);
            cacheView.setText("当前缓存 " + FileUtils.formatFileSize(cacheSize) + "");
        } else if (msg.what == 2) {
            cleanCacheLayout.setClickable(true);
            ToastUtil.getInstance().show("清除成功", Toast.LENGTH_SHORT);
            cacheView.setText("当前缓存 0KB");
        } else {
            return false;
        }
        return false;
    }

    /**
     * Each volume defaults to its path plus "/FeiNiao". For a volume that is not primary, the
     * app-specific folder from getExternalFilesDirs is used when its path starts with the volume's
     * path. For example, volume "/storage/AB" with folder "/storage/AB/x/FeiNiao" gives that
     * folder as the path and the display name plus "/x/FeiNiao" as the label.
     */
    public List<StorageItem> getStorageItems() {
        List<StorageItem> items = new ArrayList<>();

        //手机根目录  SD 内存目录
        if (storages == null) {
            //第二个参数  是程序默认储存根目录
            storages = FileUtils.getStorageList(getApplicationContext(), FileUtils.getDefaultRootPath());
        }
        File[] dirs = null;
        // Below KitKat, dirs stays null, so volumes that are not primary keep the default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dirs = getExternalFilesDirs("FeiNiao");//文件的根目录
        }
        for (StorageInfo s : storages) {
            StorageItem item = new StorageItem();
            item.name = s.displayName;
            item.showPath = s.displayName + "/FeiNiao";
            item.path = s.path + "/FeiNiao";
            if (!s.primary) {
                item.primary = false;
                if (dirs != null) {
                    for (int j = 0; j < dirs.length; j++) {
                        // An unmounted volume's entry is null.
                        if (dirs[j] == null) {
                            continue;
                        }
                        String path = dirs[j].getPath();
                        // A plain prefix match; the first folder that matches wins and the search
                        // stops.
                        if (path.startsWith(s.path)) {
                            item.path = path;
                            item.showPath = s.displayName + path.substring(s.path.length());
                            break;
                        }
                    }
                }
            } else {
                item.primary = true;
            }
            // Exact string match, so an empty rootPath, the saved default, marks no item selected.
            if (rootPath.equals(item.path)) {
                item.selected = true;
            } else {
                item.selected = false;
            }
            items.add(item);
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBack so the settings are saved, and returns true so the
        // system does not also handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
