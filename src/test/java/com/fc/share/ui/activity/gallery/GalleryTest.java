/*
 * Runs GalleryActivity in three modes: opened from a picture in TransferDoorActivity's task list,
 * in box mode, and in choicePic mode. Pictures are real PNGs written by ImageIO, and each has its
 * own size. Asserts on decoded bitmap width and height tell which picture a page is showing. idle
 * and waitFor advance the main looper while sleeping briefly, so background decoding can progress.
 * photo and shown locate the PhotoView and bitmap of the page in view. tap sends a down/up pair to
 * stand in for a finger.
 */
package com.fc.share.ui.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.activity.box.BoxFiles;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.fc.share.util.PrefsHelper;
import com.fc.share.ui.photoviewer.PhotoView;
import com.feiniaokc.fc.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The gallery opened from a picture in the transfer list, and in box mode. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Advances the looper in 20 ms steps, each paired with 5 ms of real sleep; ms is effectively
     * rounded up to a multiple of 20. For example, idle(500) runs 25 rounds.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Polls up to 300 rounds of idle(20). The final assert turns a timeout into a clear failure
     * instead of a later null dereference.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A real PNG file of the given size (written by the JVM, so the picture decoders can size it). */
    private String png(String name, int w, int h) throws Exception {
        File f = tmp.newFile(name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /**
     * ACTION_UP follows 50 ms later in event time, well under the long-press timeout, so the view
     * sees a tap.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The PhotoView of the page the pager shows. */
    private static PhotoView photo(CustomViewPager pager) {
        // The pager keeps neighbouring pages as children. Only the page whose left edge equals the
        // pager's scroll offset is in view; with item 1 current, that is the page at left ==
        // width.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                // The PhotoView is taken to be the first child of the page's R.id.root.
                return (PhotoView) ((ViewGroup) page.findViewById(R.id.root)).getChildAt(0);
            }
        }
        return null;
    }

    private static Bitmap shown(CustomViewPager pager) {
        PhotoView photo = photo(pager);
        // Returns null while no page is in view or its drawable is not yet a BitmapDrawable, which
        // waitFor uses to wait out loading.
        return photo != null && photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : null;
    }

    private static int thumbBackground(HorizontalListView1 strip, int i) {
        // Casts the thumbnail's background to ColorDrawable, so any other background kind fails
        // the test with a ClassCastException.
        return ((ColorDrawable) strip.getChildAt(i).findViewById(R.id.rl).getBackground()).getColor();
    }

    @Test
    public void transferPicturesPageWithAThumbnailStripAndATapTogglesTheBars() throws Exception {
        // Three different sizes let each page's decoded bitmap identify its file: 200x100, 100x200
        // and 150x150.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(png("a.png", 200, 100));
        urls.add(png("b.png", 100, 200));
        urls.add(png("c.png", 150, 150));
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        AppConfig.userInfo = new ModelClientInfo();
        AppConfig.userInfo.nick = "Alice";
        // rootPath is pointed at a temp folder before the transfer screen starts.
        PrefsHelper.getInstance().putString("rootPath", tmp.newFolder("root").getPath());
        // Location permission plus one scan result give the friend dialog a row for Bob, which row
        // 0 below picks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanResult bob = new ScanResult();
        bob.SSID = "K3-Bob";
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setScanResults(Arrays.asList(bob));
        // Alice sends the three pictures to Bob, then taps the second one in the transfer list.
        ActivityController<TransferDoorActivity> door = Robolectric.buildActivity(TransferDoorActivity.class,
                new Intent(app, TransferDoorActivity.class).putStringArrayListExtra("files", urls)).setup();
        GalleryActivity g;
        try {
            Dialog friends = ShadowDialog.getLatestDialog();
            ListView list = friends.findViewById(R.id.dialog_listView);
            ((View) list.getAdapter().getView(0, null, list).findViewById(R.id.nick).getParent()).performClick();
            friends.findViewById(R.id.dialog_btn).performClick();
            ExpandableListView tasks = door.get().findViewById(R.id.list);
            View row = tasks.getExpandableListAdapter().getChildView(0, 0, true, null, tasks);
            // photo2 in the first task row is the second picture, which is why the gallery opens
            // on b.png.
            row.findViewById(R.id.photo2).performClick();
            Intent intent = shadowOf(door.get()).getNextStartedActivity();
            assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
            g = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        } finally {
            // The transfer screen is torn down even when a step fails, so it does not outlive the
            // test.
            door.pause().stop().destroy();
        }
        CustomViewPager pager = g.findViewById(R.id.viewPager);
        TextView title = g.findViewById(R.id.title_text);
        HorizontalListView1 strip = g.findViewById(R.id.listView);

        assertEquals("b.png", title.getText().toString());
        // The tick in the title bar stays hidden here; choicePic mode below shows it.
        assertEquals(View.INVISIBLE, g.findViewById(R.id.title_check).getVisibility());
        waitFor(() -> shown(pager) != null);
        assertEquals(100, shown(pager).getWidth());
        assertEquals(200, shown(pager).getHeight());
        assertEquals(3, strip.getChildCount());
        // The strip holds one thumbnail per picture, and the wait continues until the last one has
        // decoded.
        waitFor(() -> ((ImageView) strip.getChildAt(2).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        int highlight = g.getResources().getColor(com.jalrazo.aaa.a.R.dimen.notification_main_column_padding_top);
        // The thumbnail of the current page, index 1, carries the highlight background.
        assertEquals(highlight, thumbBackground(strip, 1));

        View first = strip.getChildAt(0);
        // x is the first thumbnail's centre within the strip, and y is half its height, both in
        // the strip's own coordinates.
        tap(strip, first.getLeft() + first.getWidth() / 2f, first.getHeight() / 2f);
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("a.png", title.getText().toString());
        assertEquals(highlight, thumbBackground(strip, 0));
        // Width 200 confirms the pager now shows a.png.
        waitFor(() -> shown(pager) != null && shown(pager).getWidth() == 200);

        PhotoView photo = photo(pager);
        View bar = g.findViewById(R.id.title_bg);
        View thumbs = g.findViewById(R.id.tl);
        // The first tap hides both the title bar and the thumbnail strip, and the second tap
        // brings them back.
        tap(photo, 50, 50);
        idle(500);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, thumbs.getVisibility());
        tap(photo, 50, 50);
        idle(500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, thumbs.getVisibility());

        g.findViewById(R.id.title_back).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void boxPictureShowsUnderItsNameAndTheGalleryClosesWhenTheAppLeavesTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picture is moved into BoxFiles.getPicDir() with an extra suffix, while the intent
        // names it only as "x.png". This checks that box mode maps the bare name to the stored
        // file.
        TransferMomentUtil.watch(app); // as the box's screens (BaseActivity) have done
        PrefsHelper.getInstance().putString("rootPath", tmp.newFolder("root").getPath());
        File pic = new File(png("x.png", 60, 60));
        assertTrue(pic.renameTo(new File(BoxFiles.getPicDir(), "x.png.fnkc")));
        ArrayList<String> names = new ArrayList<>(Arrays.asList("x.png"));
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("from", "box")
                .putStringArrayListExtra("image_urls", names).putStringArrayListExtra("nameArray", names);
        List<Integer> events = new ArrayList<>();
        // Records the what code of every event the bus delivers.
        EventListener other = new EventListener() {
            @Override
            public void onEvent(int what, int arg1, int arg2, Object obj) {
                events.add(what);
            }
        };
        // Registered before launch and unregistered in finally, so the listener never leaks into
        // other tests.
        EventBus.getInstance().register(other);
        try {
            ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
            CustomViewPager pager = c.get().findViewById(R.id.viewPager);
            assertEquals("x.png", ((TextView) c.get().findViewById(R.id.title_text)).getText().toString());
            waitFor(() -> shown(pager) != null);
            assertEquals(60, shown(pager).getWidth());
            // Pausing and stopping models the app leaving the foreground. The gallery finishes
            // itself, and exactly one event, 108, is posted.
            c.pause().stop();
            assertTrue(c.get().isFinishing());
            assertEquals(Arrays.asList(108), events);
        } finally {
            EventBus.getInstance().unregister(other);
        }
    }

    @Test
    public void choicePicTicksComeBackOnlyWhenChanged() throws Exception {
        // Opens on index 1 with the first picture ticked and the second not.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(png("p.png", 40, 40), png("q.png", 40, 40)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("from", "choicePic")
                .putStringArrayListExtra("image_urls", urls).putExtra("image_index", 1)
                .putExtra("checkArray", new boolean[]{true, false});
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ImageView check = g.findViewById(R.id.title_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        // Ticking the second picture gives {true, true}, which comes back with RESULT_OK on back.
        check.performClick();
        g.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        assertTrue(Arrays.equals(new boolean[]{true, true}, shadowOf(g).getResultIntent().getBooleanArrayExtra("checkArray")));

        // A fresh gallery from the same intent. Ticking twice restores the starting state, so back
        // returns RESULT_CANCELED.
        g = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        check = g.findViewById(R.id.title_check);
        check.performClick();
        check.performClick();
        g.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
    }
}
