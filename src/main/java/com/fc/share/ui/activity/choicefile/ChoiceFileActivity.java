/*
 * Builds the Send chooser: five ViewPager pages of pinned expandable lists. A worker thread fills
 * them from the installed apps, three media store tables and the files table, grouped by folder.
 * Ticks arrive from the adapters and the picture gallery through the addChoice and removeChoice
 * callbacks and collect in one ordered set, which drives the count text and the send button. send
 * turns that set into matching path and name lists for the transfer screen and closes the chooser.
 * initContent creates the lists that showPages later fills.
 */
package com.fc.share.ui.activity.choicefile;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.choicefile.pinnedlistview.BaseExpandableAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.FileChoiceAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PictureGridAdapter;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.model.FileItem;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.ImageItem;
import com.fc.share.ui.model.PictureItem;
import com.fc.share.ui.model.VideoItem;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.PageTitleListener;
import com.fc.share.ui.view.ViewPagerTitle;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The file chooser of Send: pages of apps, pictures, videos, music and documents on the device,
 * each grouped by folder on a pinned list. The ticked files go on to the transfer screen.
 */
public class ChoiceFileActivity extends BaseActivity implements ActionHandler {
    /** The list mode of each page: apps, pictures, videos, music, documents. */
    private static final int[] MODES = {1, 22, 3, 4, 1};
    private static final int[] ICONS = {R.drawable.ph_file_app, R.drawable.ph_file_picture,
            R.drawable.ph_file_video, R.drawable.ph_file_music, R.drawable.ph_file_doc};
    /**
     * Index of the pictures page in every per-page array; it is the only page given a grid
     * adapter.
     */
    private static final int PICTURES = 1;
    /**
     * Request code of the gallery preview, matched in onActivityResult.
     */
    private static final int PREVIEW = 1;

    /**
     * One list view and one adapter per page, indexed like MODES.
     */
    private final PinnedExpandaledListView[] lists = new PinnedExpandaledListView[MODES.length];
    private final BaseExpandableAdapter[] adapters = new BaseExpandableAdapter[MODES.length];
    /**
     * The groups of each page, kept so onActivityResult can find the previewed group's position.
     */
    private final List<List<GroupItem>> pageGroups = new ArrayList<>();
    /**
     * Ticked items in tick order. As a set, it counts the same object ticked twice only once, and
     * send follows this order.
     */
    private final Set<Object> choices = new LinkedHashSet<>();
    private TextView countText;
    private Button sendButton;
    private ViewPager viewPager;
    private ViewPagerTitle pageTitle;
    /**
     * The group last opened in the gallery; the gallery's result is written back to it.
     */
    private GroupItem previewGroup;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_choice_file);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.choice_title);
        countText = (TextView) findViewById(R.id.choiceCount);
        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < MODES.length; i++) {
            lists[i] = new PinnedExpandaledListView(this);
            // A tap on a group row or the pinned header expands or collapses all groups.
            lists[i].setExpandType(true);
            lists[i].getListView().setGroupIndicator(null);
            pages.add(lists[i]);
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PageViewAdapter(pages));
        // A limit of five keeps all pages attached, so the pager never destroys and re-adds a
        // page.
        viewPager.setOffscreenPageLimit(MODES.length);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The tab strip follows swipes and its taps move the pager, which keeps the two in
                // step.
                pageTitle.selectTab(position);
            }
        });
        pageTitle = (ViewPagerTitle) findViewById(R.id.viewPageTitle);
        pageTitle.setData(new PageTitleListener() {
            @Override
            public void onTabClick(int index) {
                viewPager.setCurrentItem(index);
            }
        }, new int[]{R.string.tt_comment_num_backup, R.string.tt_confirm_download,
                R.string.tt_confirm_download_have_app_name, R.string.tt_common_download_app_privacy,
                R.string.tt_common_download_app_detail}, ICONS, ICONS);
        // Shows a zero count and a disabled send button until something is ticked.
        updateCount();
        load();
    }

    /** Reads the device's apps and media on a worker thread, then fills the pages. */
    private void load() {
        showLoading();
        new Thread() {
            @Override
            public void run() {
                // Built in MODES order: apps, pictures (mode 22, type 5), videos (3, 6), music (4,
                // 4) and documents (1, 2).
                final List<List<GroupItem>> data = new ArrayList<>();
                data.add(apps());
                data.add(media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 22, 5));
                data.add(media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3, 6));
                data.add(media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4, 4));
                data.add(media(MediaStore.Files.getContentUri("external"), 1, 2));
                // The adapters are set on the UI thread; the worker only reads the device.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        showPages(data);
                    }
                });
            }
        }.start();
    }

    private void showPages(List<List<GroupItem>> data) {
        // Kept in the same order as data, so pageGroups.get(PICTURES) is the pictures page's group
        // list.
        pageGroups.addAll(data);
        for (int i = 0; i < MODES.length; i++) {
            adapters[i] = i == PICTURES ? new PictureGridAdapter(this, MODES[i], data.get(i))
                    : new FileChoiceAdapter(this, MODES[i], data.get(i));
            lists[i].setAdapter(adapters[i], 1);
        }
    }

    /** The installed apps that are not part of the system, as one group of their apk files. */
    private List<GroupItem> apps() {
        PackageManager pm = getPackageManager();
        GroupItem group = new GroupItem();
        group.name = getString(R.string.choice_group_apps);
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // System apps and apps without an apk path are left out.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.sourceDir == null) {
                continue;
            }
            FileItem item = new FileItem();
            item.type = 3;
            item.name = String.valueOf(info.loadLabel(pm));
            item.path = info.sourceDir;
            // The size is the length of the apk file, which is 0 if the file cannot be read.
            item.size = new File(info.sourceDir).length();
            group.items.add(item);
        }
        List<GroupItem> groups = new ArrayList<>();
        // With no user apps, the page gets no groups rather than one empty group.
        if (!group.items.isEmpty()) {
            groups.add(group);
        }
        return groups;
    }

    /**
     * The existing files of a media store table whose names give the file type (FileTypeResolver),
     * newest first, grouped by the folder that holds them.
     */
    private List<GroupItem> media(Uri table, int mode, int fileType) {
        Map<String, GroupItem> groups = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            // Only the id and the path are read, newest modified first, so groups appear in the
            // order of their newest file.
            cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA}, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String path = cursor.getString(1);
                File file = new File(path == null ? "" : path);
                // The type comes from the name's extension only, so each row's kind is checked
                // again; for example, a ".txt" row in the images table is dropped.
                int type = FileTypeResolver.getFileType(file.getName());
                // The documents page offers contacts (vcf) too.
                if (!file.isFile() || type != fileType && !(fileType == 2 && type == 10)) {
                    continue;
                }
                // Groups use only the parent folder's name, so "/a/Camera" and "/b/Camera" share
                // one group.
                String folder = file.getParentFile().getName();
                GroupItem group = groups.get(folder);
                if (group == null) {
                    group = new GroupItem();
                    group.name = folder;
                    groups.put(folder, group);
                }
                group.items.add(item(mode, id, file));
            }
        } catch (Exception e) {
            // A failure while reading keeps the groups collected so far, and the cursor is closed
            // in every case.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Builds the item class that the page's adapter casts to: PictureItem for mode 22, ImageItem
     * for mode 3, VideoItem for mode 4, and otherwise a FileItem of type 2, which holds even for a
     * vcf file.
     */
    private static Object item(int mode, long id, File file) {
        if (mode == 22) {
            PictureItem picture = new PictureItem();
            picture.id = id;
            picture.path = file.getPath();
            return picture;
        } else if (mode == 3) {
            ImageItem video = new ImageItem();
            video.id = id;
            video.name = file.getName();
            video.path = file.getPath();
            video.size = file.length();
            return video;
        } else if (mode == 4) {
            VideoItem music = new VideoItem();
            music.id = id;
            music.name = file.getName();
            music.path = file.getPath();
            music.size = file.length();
            return music;
        }
        FileItem document = new FileItem();
        document.type = 2;
        document.name = file.getName();
        document.path = file.getPath();
        document.size = file.length();
        return document;
    }

    @Override
    public void addChoice(FileItem item) {
        choose(item, true);
    }

    @Override
    public void addChoice(PictureItem item) {
        choose(item, true);
    }

    @Override
    public void addChoice(ImageItem item) {
        choose(item, true);
    }

    @Override
    public void addChoice(VideoItem item) {
        choose(item, true);
    }

    @Override
    public void removeChoice(FileItem item) {
        choose(item, false);
    }

    @Override
    public void removeChoice(PictureItem item, String groupName) {
        choose(item, false);
    }

    @Override
    public void removeChoice(ImageItem item) {
        choose(item, false);
    }

    @Override
    public void removeChoice(VideoItem item) {
        choose(item, false);
    }

    @Override
    public void onChoiceChanged(int viewMode) {
        // Refreshes the count after an adapter has finished changing ticks.
        updateCount();
    }

    /**
     * Every tick path ends here, so the count and the send button always match the set.
     */
    private void choose(Object item, boolean chosen) {
        if (chosen) {
            choices.add(item);
        } else {
            choices.remove(item);
        }
        updateCount();
    }

    private void updateCount() {
        countText.setText(getString(R.string.choice_count, choices.size()));
        sendButton.setEnabled(!choices.isEmpty());
    }

    /** Shows the group's pictures in the gallery, where they can be ticked too. */
    @Override
    public void previewPicture(GroupItem group, int index) {
        // Remembered so the gallery's result can be written back to this group.
        previewGroup = group;
        ArrayList<String> paths = new ArrayList<>();
        boolean[] checked = new boolean[group.items.size()];
        for (int i = 0; i < checked.length; i++) {
            PictureItem picture = (PictureItem) group.items.get(i);
            paths.add(picture.path);
            // The gallery gets each picture's current tick in the same order as the paths.
            checked[i] = picture.checked;
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", "choicePic");
        bundle.putStringArrayList("image_urls", paths);
        bundle.putInt("image_index", index);
        bundle.putBooleanArray("checkArray", checked);
        ActivityNavigator.startActivityForResult(this, GalleryActivity.class, PREVIEW, bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled or empty results, and a result with no group to
        // apply it to.
        if (requestCode != PREVIEW || resultCode != RESULT_OK || data == null || previewGroup == null) {
            return;
        }
        boolean[] checked = data.getBooleanArrayExtra("checkArray");
        boolean all = true;
        // Only pictures whose tick changed are added or removed, and `all` ends true only if every
        // returned tick is true.
        for (int i = 0; i < checked.length; i++) {
            PictureItem picture = (PictureItem) previewGroup.items.get(i);
            if (picture.checked != checked[i]) {
                picture.checked = checked[i];
                if (checked[i]) {
                    addChoice(picture);
                } else {
                    removeChoice(picture, previewGroup.name);
                }
            }
            // Example: the result {true, true, false} leaves all false, so the group and its
            // pinned header end unticked.
            all &= checked[i];
        }
        previewGroup.checked = all;
        // The header is found by the group's index on the pictures page, and the grid then redraws
        // its tiles.
        adapters[PICTURES].setHeaderChecked(pageGroups.get(PICTURES).indexOf(previewGroup), all);
        adapters[PICTURES].notifyDataSetChanged();
    }

    /**
     * Hands the ticked files to the transfer screen, which builds the send task from them, with the
     * names they are sent under: an app's is its label.
     */
    private void send() {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Each path and its name are added at the same index, so the transfer screen can pair
        // them.
        for (Object item : choices) {
            if (item instanceof FileItem) {
                paths.add(((FileItem) item).path);
            } else if (item instanceof PictureItem) {
                paths.add(((PictureItem) item).path);
            } else if (item instanceof ImageItem) {
                paths.add(((ImageItem) item).path);
            } else {
                paths.add(((VideoItem) item).path);
            }
            // An app is sent as its label plus ".apk", e.g. "Notes.apk" for an apk stored as
            // base.apk; any other item uses the file name of the path just added.
            names.add(item instanceof FileItem && ((FileItem) item).type == 3 ? ((FileItem) item).name + ".apk"
                    : new File(paths.get(paths.size() - 1)).getName());
        }
        Intent intent = new Intent(this, TransferDoorActivity.class);
        intent.putStringArrayListExtra("files", paths);
        intent.putStringArrayListExtra("names", names);
        ActivityNavigator.startWithIntent(this, intent);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void finishActivity() {
        ActivityNavigator.finishActivity(this);
    }
}
