/*
 * Drives the whole send flow in Robolectric, from seeding the media store and package manager to
 * the file list handed to TransferDoorActivity. add inserts media rows and writes files at the
 * paths the store reports. page pulls a ViewPager page's expandable adapter, so groups and rows
 * can be read and clicked directly. The test clicks Send on MainActivity and builds
 * ChoiceFileActivity from the intent that click started. It then checks per-page grouping, the
 * app's own icon row and tick counting across pages. It ends with the long-press gallery round
 * trip and the final send intent. Static AppConfig fields are set before any activity is built.
 */
package com.fc.share.ui.activity.choicefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.pinnedlistview.PinnedExpandaledListView;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.model.FileItem;
import com.fc.share.ui.model.GroupItem;
import com.fc.share.ui.model.PictureItem;
import com.feiniaokc.fc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Choosing files to send: Send on the main screen opens the chooser over the device's apps and media. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFolder rejects a name that already exists, so each call needs a different
     * dir. Three bytes are written so the file exists and is not empty.
     */
    private File file(String dir, String name) throws Exception {
        File f = new File(tmp.newFolder(dir), name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    /** Adds a file to the device's media store and writes it; returns where the store keeps it. */
    public static File add(Uri table, String dir, String name) throws Exception {
        // The insert returns the new row's Uri. Querying it back yields the DATA column, the
        // absolute path the store assigned from RELATIVE_PATH and DISPLAY_NAME. The code then
        // creates the folders and the file at that path itself.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        try (Cursor c = resolver.query(resolver.insert(table, values), null, null, null, null)) {
            // The cursor holds only the inserted row, so moving to the first row positions on it.
            c.moveToFirst();
            File f = new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1, 2, 3});
            return f;
        }
    }

    /**
     * instantiateItem hands back the page for that index, cast here to PinnedExpandaledListView.
     * The adapter is null until that page has finished loading, which the wait loop in the test
     * polls for.
     */
    public static ExpandableListAdapter page(ViewPager pager, int index) {
        return ((PinnedExpandaledListView) pager.getAdapter().instantiateItem(pager, index)).getListView()
                .getExpandableListAdapter();
    }

    @Test
    public void sendOpensChooserWhereTicksAreCountedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity is built, so permission checks in it already see them as
        // granted.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        AppConfig.userInfo = new ModelClientInfo();
        AppConfig.userInfo.nick = "me";
        AppConfig.screenWidth = 1080;
        // Two pictures in one folder give page 1 a single group of two items, which the later
        // group-tick step needs.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "a.jpg");
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "b.jpg");
        File video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "v.mp4");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", "s.mp3");
        add(MediaStore.Files.getContentUri("external"), "Documents", "r.pdf");
        File apk = file("apks", "game.apk");
        // The fake package's sourceDir points at the temp APK, and nonLocalizedLabel gives it the
        // label "Game". The apps-page check below matches on both.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = apk.getPath();
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send).performClick();
        // Running posted work makes sure the click's startActivity has been recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChoiceFileActivity.class.getName(), open.getComponent().getClassName());
        // Built from the captured intent so any extras MainActivity put on it reach the chooser.
        ChoiceFileActivity chooser = Robolectric.buildActivity(ChoiceFileActivity.class, open).setup().get();
        ViewPager pager = chooser.findViewById(R.id.viewPager);
        // Pages fill in asynchronously. Each round advances 20 ms of looper time and sleeps 10 ms
        // of real time, up to 200 rounds. The loop stops once page 4 has an adapter; if it never
        // does, the asserts below fail.
        for (int i = 0; i < 200 && page(pager, 4) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Each page holds its kind of file, grouped by folder.
        String[] folders = {null, "Camera", "Movies", "Music", "Documents"};
        // Page 0 is skipped here; its apps group is checked separately below. That is why folders
        // starts with null.
        for (int i = 1; i < 5; i++) {
            assertEquals(1, page(pager, i).getGroupCount());
            assertEquals(folders[i], ((GroupItem) page(pager, i).getGroup(0)).name);
        }
        boolean hasGame = false;
        for (Object item : ((GroupItem) page(pager, 0).getGroup(0)).items) {
            // The |= keeps the flag true once any row matches both the label and the APK path.
            hasGame |= "Game".equals(((FileItem) item).name) && apk.getPath().equals(((FileItem) item).path);
        }
        assertTrue(hasGame);

        // The app's own row shows its launcher icon, loaded through the package manager.
        ExpandableListView list = new ExpandableListView(chooser);
        List<Object> apps = ((GroupItem) page(pager, 0).getGroup(0)).items;
        int own = 0;
        while (!app.getApplicationInfo().sourceDir.equals(((FileItem) apps.get(own)).path)) own++;
        // The fresh ExpandableListView only serves as a parent. A null convertView forces a newly
        // inflated row.
        ImageView icon = page(pager, 0).getChildView(0, own, false, null, list).findViewById(R.id.icon);
        // The icon loads off the main thread. The loop treats the switch to CENTER_CROP as the
        // sign that it is in place.
        for (int i = 0; i < 200 && icon.getScaleType() != ImageView.ScaleType.CENTER_CROP; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        TextView count = chooser.findViewById(R.id.choiceCount);
        // The first picture's row is kept for the long press later. Its child 1 is the tick area,
        // and child 0 is the picture.
        ViewGroup row = (ViewGroup) page(pager, 1).getChildView(0, 0, true, null, list);
        row.getChildAt(1).performClick();
        assertEquals(chooser.getString(R.string.choice_count, 1), count.getText().toString());
        // Ticking the group adds only the picture not yet chosen.
        page(pager, 1).getGroupView(0, true, null, list).findViewById(R.id.checkClick).performClick();
        // The count goes from 1 to 2, not 3: the group tick adds only b.jpg, because a.jpg is
        // already ticked.
        assertEquals(chooser.getString(R.string.choice_count, 2), count.getText().toString());
        // Clicking the whole video row ticks it, which brings the count to 3.
        page(pager, 2).getChildView(0, 0, true, null, list).performClick();
        assertEquals(chooser.getString(R.string.choice_count, 3), count.getText().toString());

        // A long press previews the group and leaves the tick; the gallery's unticked first picture comes back.
        ((ViewGroup) chooser.findViewById(android.R.id.content)).addView(row);
        View first = row.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding past the long-press timeout, plus 100 ms of slack, lets the long press fire
        // before ACTION_UP ends the gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        first.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chooser.getString(R.string.choice_count, 3), count.getText().toString());
        Intent preview = shadowOf(chooser).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("choicePic", preview.getStringExtra("from"));
        // The array {false, true} unticks the first picture and keeps the second. The count then
        // drops from 3 to 2: b.jpg and the video.
        shadowOf(chooser).receiveResult(preview, Activity.RESULT_OK,
                new Intent().putExtra("checkArray", new boolean[]{false, true}));
        assertEquals(chooser.getString(R.string.choice_count, 2), count.getText().toString());

        chooser.findViewById(R.id.send).performClick();
        Intent send = shadowOf(chooser).getNextStartedActivity();
        assertEquals(TransferDoorActivity.class.getName(), send.getComponent().getClassName());
        // Item 1 of the Camera group is the still-ticked picture. The expected list puts pictures
        // before the video, following page order.
        String second = ((PictureItem) ((GroupItem) page(pager, 1).getGroup(0)).items.get(1)).path;
        assertEquals(Arrays.asList(second, video.getPath()), send.getStringArrayListExtra("files"));
    }
}
