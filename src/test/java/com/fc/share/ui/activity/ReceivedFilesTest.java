/*
 * Exercises the received-files browser, the transfer record and the web share's browser upload
 * under Robolectric, with each test writing files into its own temporary folder. Helpers build
 * RecvFileActivity for a type and wait for its list by pumping the main looper while background
 * loading runs. They also read row names from the adapter and click rows, breadcrumbs and the back
 * key. The record test saves ModelTask objects into TransferDataStore and browses them through
 * TransferRecordActivity and FileDataActivity. The upload tests start WebShareActivity's server,
 * read its port off the screen, talk to it over loopback, and watch WebRecvServer's items show up
 * in WebTransferRecvActivity.
 */
package com.fc.share.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.TransferDataStore;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.activity.transferrecord.FileDataActivity;
import com.fc.share.ui.activity.transferrecord.TransferRecordActivity;
import com.fc.share.ui.activity.webtransfer.TransferItem;
import com.fc.share.ui.activity.webtransfer.WebRecvServer;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.ui.activity.webtransfer.WebTransferRecvActivity;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Received files, the transfer record and the web share's browser upload. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesTest {
    /**
     * Gives each test a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void root() {
        // Runs before every test and before any screen is built: it sets the rootPath preference
        // to this test's temporary folder and installs a user whose nick is "me".
        PrefsHelper.getInstance().putString("rootPath", tmp.getRoot().getPath());
        AppConfig.userInfo = new ModelClientInfo();
        AppConfig.userInfo.nick = "me";
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds. Each round advances the main looper's clock by 20 ms and sleeps
        // 10 ms of real time so background threads make progress, giving about 4 s of looper time
        // and 2 s of real time before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File file(String dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // Each file holds the bytes of its own name, so it is never empty and can be told apart
        // from the others.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    private static RecvFileActivity open(int type) throws InterruptedException {
        RecvFileActivity a = Robolectric.buildActivity(RecvFileActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        // Waits for the first load, so callers always get a list that is ready.
        list(a);
        return a;
    }

    private static ListView listView(Activity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    /** Names of the rows once the folder has loaded. */
    private static List<String> list(Activity a) throws InterruptedException {
        // Ready means at least one row, or the noData view shown. An empty folder therefore gives
        // an empty list instead of a timeout.
        waitFor(() -> listView(a).getAdapter().getCount() > 0 || a.findViewById(R.id.noData).isShown());
        List<String> names = new ArrayList<>();
        Adapter ad = listView(a).getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            names.add(((FileInfo) ad.getItem(i)).name);
        }
        return names;
    }

    private static void tapRow(Activity a, int i) {
        ListView lv = listView(a);
        // Inflates the row from the adapter with no recycled view instead of finding it in the
        // laid-out list, so any index works whatever the list has drawn. The click goes to the
        // row's rl child.
        lv.getAdapter().getView(i, null, lv).findViewById(R.id.rl).performClick();
    }

    private static LinearLayout crumbs(Activity a) {
        return (LinearLayout) a.findViewById(R.id.linearlayout);
    }

    private static void back(Activity a) {
        // Only a down event is sent, straight to onKeyDown; no up event follows.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void confirmDelete() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The right button of the most recent dialog confirms the deletion.
        d.findViewById(R.id.dialog_btn_right).performClick();
    }

    @Test
    public void eachTileListsItsTypeFoldersFirst() throws Exception {
        String[] names = {"a.txt", "b.apk", "c.jpg", "d.mp3", "e.mp4"};
        for (String n : names) {
            // getSaveDir chooses the folder from the file name, so each of the five files lands in
            // its own type's folder.
            file(RecvFileActivity.getSaveDir(n), n);
        }
        new File(RecvFileActivity.getTypeDir(3), "zoo").mkdirs();
        // For type 3 the expected list is ["zoo", "c.jpg"], with the folder ahead of the file;
        // every other type holds only names[type - 1].
        for (int type = 1; type <= 5; type++) {
            List<String> want = new ArrayList<>();
            if (type == 3) want.add("zoo");
            want.add(names[type - 1]);
            assertEquals(want, list(open(type)));
        }
    }

    @Test
    public void foldersOpenAndBreadcrumbGoesBack() throws Exception {
        String dir = RecvFileActivity.getTypeDir(3);
        file(dir, "a.jpg");
        file(dir + "/zoo", "b.jpg");
        file(dir + "/zoo/deep", "c.jpg");
        // The path through the folders: root lists zoo and a.jpg. Row 0 enters zoo, and row 0
        // there enters deep with two crumbs. Crumb 0 returns to zoo with one crumb, back returns
        // to the root with none, and a second back finishes the screen.
        RecvFileActivity a = open(3);
        tapRow(a, 0);
        assertEquals(List.of("deep", "b.jpg"), list(a));
        tapRow(a, 0);
        assertEquals(List.of("c.jpg"), list(a));
        assertEquals(2, crumbs(a).getChildCount());
        crumbs(a).getChildAt(0).performClick();
        assertEquals(List.of("deep", "b.jpg"), list(a));
        assertEquals(1, crumbs(a).getChildCount());
        back(a);
        assertEquals(List.of("zoo", "a.jpg"), list(a));
        assertEquals(0, crumbs(a).getChildCount());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingAFolderWhileItLoadsShowsTheFolderGoneTo() throws Exception {
        String dir = RecvFileActivity.getTypeDir(3);
        file(dir, "a.jpg");
        // 3000 files make loading zoo slow enough that the back key arrives while that load is
        // still running.
        for (int i = 0; i < 3000; i++) {
            file(dir + "/zoo", i + ".jpg");
        }
        RecvFileActivity a = open(3);
        tapRow(a, 0);
        back(a);
        list(a);
        // The extra second gives the abandoned zoo load time to finish, so the final check proves
        // its late result does not replace the root listing.
        Thread.sleep(1000);
        assertEquals(List.of("zoo", "a.jpg"), list(a));
    }

    @Test
    public void tickedFilesAreDeletedAndTheCountFollows() throws Exception {
        String dir = RecvFileActivity.getTypeDir(1);
        File a1 = file(dir, "a.txt"), b1 = file(dir, "b.txt"), c1 = file(dir, "c.txt");
        RecvFileActivity a = open(1);
        // Edit mode makes a row tap tick the row instead of opening it.
        a.findViewById(R.id.edit).performClick();
        Button delete = (Button) a.findViewById(R.id.delete);
        // Rows are a, b and c in that order. Ticking rows 0 and 2 gives a count of 2, tapping row
        // 2 again unticks it (count 1), and the third tap ticks it again, so a.txt and c.txt are
        // deleted and b.txt stays.
        tapRow(a, 0);
        tapRow(a, 2);
        assertEquals("删除(2)", delete.getText().toString());
        tapRow(a, 2);
        assertEquals("删除(1)", delete.getText().toString());
        tapRow(a, 2);
        delete.performClick();
        confirmDelete();
        assertFalse(a1.exists());
        assertTrue(b1.exists());
        assertFalse(c1.exists());
        assertEquals(List.of("b.txt"), list(a));
    }

    @Test
    public void selectAllThenDeleteEmptiesTheFolder() throws Exception {
        String dir = RecvFileActivity.getTypeDir(4);
        file(dir, "a.mp3");
        file(dir + "/album", "b.mp3");
        RecvFileActivity a = open(4);
        a.findViewById(R.id.edit).performClick();
        Button all = (Button) a.findViewById(R.id.selectAll);
        // Select all ticks the album folder as well as a.mp3, so the count is 2 and the button's
        // label switches. Deleting removes the folder too, leaving dir empty and noData shown.
        all.performClick();
        assertEquals("删除(2)", ((Button) a.findViewById(R.id.delete)).getText().toString());
        assertEquals("全不选", all.getText().toString());
        a.findViewById(R.id.delete).performClick();
        confirmDelete();
        assertEquals(0, new File(dir).list().length);
        assertTrue(a.findViewById(R.id.noData).isShown());
    }

    /**
     * Builds a task with one file: one category list holding one item, which holds one file named
     * after the last path segment of url. taskId is the url, so two tasks with different urls stay
     * distinct. The tests below pass type 9 for a received task and 0 for a sent one.
     */
    private static ModelTask task(int type, String url) {
        ModeFileInfor f = new ModeFileInfor();
        f.url = url;
        f.name = new File(url).getName();
        ModelCategoryItem item = new ModelCategoryItem();
        item.subTaskId = "s1";
        item.fileList = List.of(f);
        ModelCategoryList list = new ModelCategoryList();
        list.type = 1;
        list.dataList = List.of(item);
        ModelTask task = new ModelTask();
        task.taskId = url;
        task.targetId = "peer";
        task.type = type;
        task.data = new ModelTask.TaskData();
        task.data.data = List.of(list);
        return task;
    }

    @Test
    public void recordListsPastTransfersAndOpensTheirFiles() throws Exception {
        ModelTask received = task(9, "/peer/song.mp3");
        // The file is written where the model's getSavePath places the received file, so the
        // record can list it.
        File song = new File(received.data.data.get(0).dataList.get(0).fileList.get(0).getSavePath());
        file(song.getParent(), song.getName());
        file(tmp.getRoot() + "/photos", "p.jpg");
        TransferDataStore.getInstance().saveTask(received);
        // The short sleep separates the two saves in time. The list then shows the later, sent
        // task in row 0 and the received one in row 1.
        Thread.sleep(5);
        TransferDataStore.getInstance().saveTask(task(0, tmp.getRoot() + "/photos"));

        TransferRecordActivity record = Robolectric.buildActivity(TransferRecordActivity.class).setup().get();
        ListView lv = listView(record);
        assertEquals(2, lv.getAdapter().getCount());
        // Row 0 is the sent task, labelled with its single file.
        assertEquals("发送 1 个文件", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(android.R.id.text1)).getText().toString());
        lv.performItemClick(null, 1, 1);
        FileDataActivity songs = Robolectric.buildActivity(FileDataActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        assertEquals(List.of("song.mp3"), list(songs));

        // The sent task's file entry is the photos folder itself, so its detail screen lists that
        // folder. Tapping it lists p.jpg, tapping p.jpg starts an ACTION_VIEW intent, and back
        // returns to the folder level.
        lv.performItemClick(null, 0, 0);
        FileDataActivity data = Robolectric.buildActivity(FileDataActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        assertEquals(List.of("photos"), list(data));
        tapRow(data, 0);
        assertEquals(List.of("p.jpg"), list(data));
        tapRow(data, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(data).getNextStartedActivity().getAction());
        back(data);
        assertEquals(List.of("photos"), list(data));
    }

    /** A browser posts a file with the page's form to the address; returns the HTTP status. */
    public static int upload(String address, String name, byte[] data) throws Exception {
        // Posts to address + "/upload" as multipart with boundary XyZ and a single part in the
        // field file; only the response status is read.
        HttpURLConnection c = (HttpURLConnection) new URL(address + "/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            // The part header carries the file name and text/plain; after the data, the closing
            // boundary ends in two dashes.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes());
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes());
        }
        return c.getResponseCode();
    }

    @Test
    public void uploadOverLoopbackArrivesAsRowThatOpens() throws Exception {
        // Sets the port preference to 0; the port actually used is read back from the address the
        // screen shows.
        PrefsHelper.getInstance().putString("webSharePort", "0");
        WebShareActivity share = Robolectric.buildActivity(WebShareActivity.class).setup().get();
        int port = new URL(((TextView) share.findViewById(R.id.address)).getText().toString()).getPort();
        WebTransferRecvActivity recv = Robolectric.buildActivity(WebTransferRecvActivity.class).setup().get();

        // A plain GET of / must return the page that contains the multipart upload form.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("multipart/form-data"));

        assertEquals(200, upload("http://127.0.0.1:" + port, "note.txt", "hello from a browser".getBytes()));
        File saved = new File(RecvFileActivity.getTypeDir(1), "note.txt");
        // The upload is stored in the type 1 folder under its own name, with its bytes unchanged.
        assertEquals("hello from a browser", new String(Files.readAllBytes(saved.toPath())));

        ListView lv = listView(recv);
        List<TransferItem> items = WebRecvServer.getInstance().getItems();
        // Waits until the server has items, the list shows all of them, and the last item has
        // state 2; only then is that row built and checked.
        waitFor(() -> !items.isEmpty() && lv.getAdapter().getCount() == items.size() && items.get(items.size() - 1).state == 2);
        View row = lv.getAdapter().getView(items.size() - 1, null, lv);
        assertEquals("note.txt", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The operate button on the finished row starts an ACTION_VIEW intent.
        row.findViewById(R.id.operate).performClick();
        Intent view = shadowOf(recv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        back(share);
    }

    @Test
    public void cancelledUploadStopsAndLeavesNoFile() throws Exception {
        PrefsHelper.getInstance().putString("webSharePort", "0");
        WebShareActivity share = Robolectric.buildActivity(WebShareActivity.class).setup().get();
        int port = new URL(((TextView) share.findViewById(R.id.address)).getText().toString()).getPort();
        WebTransferRecvActivity recv = Robolectric.buildActivity(WebTransferRecvActivity.class).setup().get();
        ListView lv = listView(recv);
        // Counts rows already present, so the new upload's row is found at index before.
        int before = lv.getAdapter().getCount();
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // Content-Length promises 100000 bytes, but only the part header and 1000 zero bytes
            // follow, so the upload stays in progress while the socket remains open.
            out.write(("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: 100000\r\n\r\n"
                    + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.mp4\"\r\n\r\n").getBytes());
            out.write(new byte[1000]);
            out.flush();
            waitFor(() -> lv.getAdapter().getCount() == before + 1);
            View row = lv.getAdapter().getView(before, null, lv);
            assertEquals(View.VISIBLE, row.findViewById(R.id.cancel).getVisibility());
            // Cancel must remove the row while the socket is still open; the try block closes the
            // socket only after that check.
            row.findViewById(R.id.cancel).performClick();
            waitFor(() -> lv.getAdapter().getCount() == before);
        }
        // big.mp4 would belong in the type 5 folder, and no copy of it may be left there.
        assertFalse(new File(RecvFileActivity.getTypeDir(5), "big.mp4").exists());
        back(share);
    }
}
