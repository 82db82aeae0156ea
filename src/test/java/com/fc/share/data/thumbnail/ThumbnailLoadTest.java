/*
 * Loads thumbnails through ImageLoader, the singleton that reports to an ImageLoadListener and
 * caches in ImageCacheManager. Local files, the media store, and a peer served by
 * ThumbnailSocketServer, which finds files through a send task registered with
 * TransferStateManager, are all used as sources. Events records the order of callbacks, and
 * waitFor pumps the main looper until a load ends. These tests run on real PNGs in a temporary
 * folder and check the bitmap size and pixels, cache hits, cancellation of a view that was reused,
 * decode errors and the alias request fields.
 */
package com.fc.share.data.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.task.manager.TransferStateManager;
import com.fc.share.transfer.socket.ThumbnailSocketServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Thumbnails of real files, locally and from a peer on :2828; the loader's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoadTest {
    /**
     * A new folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What one load reported, in order. */
    static class Events extends ImageLoadListener {
        final List<String> seen = new ArrayList<>();
        Bitmap bitmap;
        ImageLoadError error;
        View view; // held, as an adapter's listener holds its row; the loader holds views weakly

        @Override
        public void onLoadStarted(ImageRequest r, View v) {
            seen.add("start");
        }

        @Override
        public void onLoadComplete(ImageRequest r, View v, Bitmap b) {
            seen.add("done");
            // Also sets the view's bitmap, so tests can check that the view shows exactly the
            // loaded bitmap.
            bitmap = b;
            ((ImageView) v).setImageBitmap(b);
        }

        @Override
        public void onLoadError(ImageRequest r, View v, ImageLoadError e) {
            seen.add("error");
            error = e;
        }

        @Override
        public void onLoadCancelled(ImageRequest r, View v) {
            seen.add("cancel");
        }

        /**
         * Any of the three final callbacks ends the load.
         */
        boolean ended() {
            return seen.contains("done") || seen.contains("error") || seen.contains("cancel");
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each moving 20 ms of looper time with a 10 ms real sleep, about 3 s of
        // real time. The final assert fails the test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private File png(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Solid red, so a pixel check shows the real picture came through.
        b.eraseColor(Color.RED);
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static ImageView view() {
        return new ImageView(RuntimeEnvironment.getApplication());
    }

    private static Events load(ImageRequest r, ImageView v) {
        Events e = new Events();
        // Keeps the view reachable for the whole load.
        e.view = v;
        ImageLoader.getInstance().load(r, v, e);
        return e;
    }

    /** The request the file-list adapters make for a local picture. */
    private static ImageRequest local(String path, int size) {
        ImageRequest r = new ImageRequest();
        // A square target size: with 60, a 300×200 source is expected back as 60×60.
        r.fileType = 3;
        r.loadType = 1;
        r.filePath = path;
        r.uri = path;
        r.width = size;
        r.height = size;
        return r;
    }

    /** The request a receiver makes for a picture still on the sender (savePath not there yet). */
    private ImageRequest peer(String senderPath, String key) throws Exception {
        // the sender serves thumbnails of the files its send tasks offer
        ModeFileInfor file = new ModeFileInfor();
        file.url = senderPath;
        ModelCategoryItem item = new ModelCategoryItem();
        item.subTaskId = "1";
        item.fileList = List.of(file);
        ModelCategoryList cl = new ModelCategoryList();
        cl.dataList = List.of(item);
        ModelTask task = new ModelTask();
        // The key doubles as the task id, so the request key and the registered task match.
        task.taskId = key;
        task.targetId = "R1";
        task.data = new ModelTask.TaskData();
        task.data.data = List.of(cl);
        // The chain is task, data list, category item, file list, ending at a file whose url is
        // senderPath.
        TransferStateManager.getInstance().addTask(task);
        ImageRequest r = new ImageRequest();
        r.fileType = 3;
        r.sourceType = 3;
        r.host = "127.0.0.1";
        r.key = key;
        // This path does not exist, so the loader must ask the peer rather than read a local file.
        r.path = new File(tmp.getRoot(), "not-yet-" + key).getPath();
        r.uri = senderPath;
        // Where the thumbnail fetched from the peer is written.
        r.thumbPath = new File(tmp.getRoot(), key + ".thumb").getPath();
        return r;
    }

    @Test
    public void thumbnailsLoadFromRealFilesAndFromThePeer() throws Exception {
        File pic = png("a.png", 300, 200);
        ImageView v = view();
        Events e = load(local(pic.getPath(), 60), v);
        waitFor(e::ended);
        assertEquals(List.of("start", "done"), e.seen);
        // The requested 60×60 is returned even though the source is 300×200 and has another aspect
        // ratio.
        assertEquals(60, e.bitmap.getWidth());
        assertEquals(60, e.bitmap.getHeight());
        assertSame(e.bitmap, ((BitmapDrawable) v.getDrawable()).getBitmap());

        // Started before the request and stopped in finally, so the next test can start it again.
        ThumbnailSocketServer.getInstance().start();
        try {
            ImageRequest r = peer(pic.getPath(), "peer1");
            ImageView pv = view();
            Events p = load(r, pv);
            waitFor(p::ended);
            assertEquals(List.of("start", "done"), p.seen);
            assertSame(p.bitmap, ((BitmapDrawable) pv.getDrawable()).getBitmap());
            // The fetched thumbnail was stored at thumbPath, and its red pixel shows the sender's
            // picture arrived.
            assertTrue(new File(r.thumbPath).length() > 0);
            assertEquals(Color.RED, p.bitmap.getPixel(0, 0));
        } finally {
            ThumbnailSocketServer.getInstance().stop();
        }
    }

    @Test
    public void cacheHitCompletesAtOnceWithoutTheFile() throws Exception {
        File pic = png("b.png", 40, 40);
        Events first = load(local(pic.getPath(), 40), view());
        waitFor(first::ended);
        // With the file gone, only the cache can answer.
        assertTrue(pic.delete());
        Events again = load(local(pic.getPath(), 40), view());
        // Read without waitFor: a cache hit reports "done" synchronously, with no "start".
        assertEquals(List.of("done"), again.seen);
        assertSame(first.bitmap, again.bitmap);
    }

    @Test
    public void aViewReusedWhileItsThumbnailWasOnTheWayKeepsTheNewPicture() throws Exception {
        File a = png("c.png", 50, 50);
        File b = png("d.png", 80, 40);
        // B is loaded first so that its bitmap is already cached.
        Events cachedB = load(local(b.getPath(), 0), view());
        waitFor(cachedB::ended);
        ImageView v = view();
        Events old = load(local(a.getPath(), 0), v);
        String keyA = ImageCacheManager.thumbnailKey(a.getPath(), 0, 0);
        // Polls up to 300 × 10 ms until A's bitmap reaches the cache. The looper is not idled
        // here, so A's delivery to the view is still queued.
        for (int i = 0; i < 300 && ImageCacheManager.getInstance().get(keyA) == null; i++) {
            Thread.sleep(10);
        }
        // A's result now waits on the main thread while the view is bound to B.
        Events now = load(local(b.getPath(), 0), v);
        waitFor(old::ended);
        // A's queued result finds the view bound to another request and ends as a cancel, leaving
        // B in place.
        assertEquals(List.of("start", "cancel"), old.seen);
        assertEquals(List.of("done"), now.seen);
        assertSame(cachedB.bitmap, ((BitmapDrawable) v.getDrawable()).getBitmap());
    }

    @Test
    public void aThumbnailThatCannotBeDecodedIsAnErrorAndNotCached() throws Exception {
        File junk = tmp.newFile("e.png");
        // Text under a .png name makes decoding fail.
        Files.write(junk.toPath(), "not a picture".getBytes());
        ThumbnailSocketServer.getInstance().start();
        try {
            ImageView v = view();
            Events e = load(peer(junk.getPath(), "junk"), v);
            waitFor(e::ended);
            assertEquals(List.of("start", "error"), e.seen);
            assertNull(v.getDrawable());
            assertEquals(ImageLoadError.ErrorType.DECODING_ERROR, e.error.type);
            // A failed decode leaves no cache entry under the request key.
            assertNull(ImageCacheManager.getInstance().get(ImageCacheManager.thumbnailKey("junk", 0, 0)));
        } finally {
            ThumbnailSocketServer.getInstance().stop();
        }
    }

    @Test
    public void otherFieldNamesMeanTheSameRequest() throws Exception {
        // A picture in the device's media store; the chooser's grid asks for it by its store id.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserts a media row; its DATA column gives the path where the picture file is then
        // written.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "f.png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM");
        Uri stored = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File pic;
        try (Cursor c = resolver.query(stored, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            pic = new File(c.getString(0));
        }
        pic.getParentFile().mkdirs();
        Files.copy(png("f.png", 120, 90).toPath(), pic.toPath());
        // The chooser's picture grid: cacheKey and path the id, type 3 (picture), kind 1 (local).
        ImageRequest grid = new ImageRequest();
        // The last path segment is the store id, used both as the cache key and as the path.
        grid.cacheKey = stored.getLastPathSegment();
        grid.path = grid.cacheKey;
        grid.type = 3;
        grid.kind = 1;
        grid.width = 30;
        grid.height = 30;
        Events e = load(grid, view());
        waitFor(e::ended);
        assertEquals(List.of("start", "done"), e.seen);
        // The cache entry is keyed by cacheKey and the requested size.
        assertSame(e.bitmap, ImageCacheManager.getInstance().get(ImageCacheManager.thumbnailKey(grid.cacheKey, 30, 30)));
        // Loading copied type into fileType and kind into sourceType.
        assertEquals(3, grid.fileType);
        assertEquals(1, grid.sourceType);
        // The gallery: type is the source, mode the file type, url the file.
        ImageRequest page = new ImageRequest();
        page.type = 1;
        page.mode = 3;
        // No size is set, so the full 120-pixel width comes back and the entry is cached under the
        // path with size 0, 0.
        page.url = pic.getPath();
        e = load(page, view());
        waitFor(e::ended);
        assertEquals(120, e.bitmap.getWidth());
        assertNotNull(ImageCacheManager.getInstance().get(ImageCacheManager.thumbnailKey(pic.getPath(), 0, 0)));
    }
}
