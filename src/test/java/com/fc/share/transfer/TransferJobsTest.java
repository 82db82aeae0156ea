package com.fc.share.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.activity.connect.ConnectIosFriend;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.ContactsImportActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.freeinvite.WebService;
import com.fc.share.ui.item.ListItem;
import com.fc.share.ui.item.TextItem;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Jobs 5, 6 and 7: two app sides in one JVM, a receiver (Bob) and a sender (Alice), over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File recvRoot;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("fc.share.peerHost", "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        recvRoot = tmp.newFolder("recv");
        PrefsHelper.getInstance().putString("rootPath", recvRoot.getPath());
        AppConfig.userInfo = new ModelClientInfo();
        AppConfig.userInfo.headName = "3";
        AppConfig.userInfo.nick = "Bob";
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private TransferDoorActivity open(Intent intent) {
        ActivityController<TransferDoorActivity> c = Robolectric.buildActivity(TransferDoorActivity.class, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Bob waits to receive; Alice finds his hotspot, picks him and sends the files. */
    private TransferDoorActivity[] connect(File... files) {
        TransferDoorActivity receiver = open(new Intent(app, TransferDoorActivity.class).putExtra("type", 9));
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = wifi.getWifiApConfiguration().SSID;
        shadowOf(wifi).setScanResults(Arrays.asList(hotspot));

        AppConfig.userInfo.nick = "Alice";
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        TransferDoorActivity sender = open(new Intent(app, TransferDoorActivity.class).putStringArrayListExtra("files", paths));
        Dialog friends = ShadowDialog.getLatestDialog();
        ListView list = friends.findViewById(R.id.dialog_listView);
        TextView nick = list.getAdapter().getView(0, null, list).findViewById(R.id.nick);
        assertEquals("Bob", nick.getText().toString());
        ((View) nick.getParent()).performClick();
        friends.findViewById(R.id.dialog_btn).performClick();
        return new TransferDoorActivity[]{receiver, sender};
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** The child rows of a screen's first task, as the list shows them. */
    private static List<View> rows(TransferDoorActivity screen) {
        ExpandableListView listView = screen.findViewById(R.id.list);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        List<View> rows = new ArrayList<>();
        int n = adapter.getGroupCount() == 0 ? 0 : adapter.getChildrenCount(0);
        for (int c = 0; c < n; c++) {
            rows.add(adapter.getChildView(0, c, c == n - 1, null, listView));
        }
        return rows;
    }

    /** Every progress bar shown stands at the given value; a finished contacts batch hides its bar. */
    private static boolean allAt(TransferDoorActivity screen, int progress) {
        int bars = 0;
        for (View row : rows(screen)) {
            ProgressBar bar = row.findViewById(R.id.progress);
            if (bar != null && bar.getVisibility() == View.VISIBLE) {
                bars++;
                if (bar.getProgress() != progress) {
                    return false;
                }
            }
        }
        return bars > 0;
    }

    private static Button operate(TransferDoorActivity screen, String label) {
        for (View row : rows(screen)) {
            Button b = row.findViewById(R.id.operate);
            if (b != null && b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no " + label + " button");
    }

    @Test
    public void sendAndReceiveFilesThenInstallAndImportContacts() throws Exception {
        byte[] movie = random(400_000);
        byte[] apk = random(50_000);
        byte[] card = "BEGIN:VCARD\nVERSION:3.0\nFN:Li Lei\nTEL:13800000000\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);
        byte[] photo = random(30_000);
        TransferDoorActivity[] sides = connect(file("photo.jpg", photo), file("movie.mp4", movie), file("game.apk", apk), file("friends.vcf", card));
        File savedMovie = new File(recvRoot, "video/movie.mp4");

        String finished = app.getString(R.string.transfer_finished);
        waitFor(() -> textShown(sides[1], finished) && allAt(sides[0], 1000) && allAt(sides[1], 1000));
        assertArrayEquals(movie, Files.readAllBytes(savedMovie.toPath()));
        assertTrue(PrefsHelper.getInstance().getFloat("transferAllSize", 0) > 0);

        for (View row : rows(sides[0])) {
            if (row.findViewById(R.id.photo1) != null) {
                row.findViewById(R.id.photo1).performClick();
            }
        }
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertArrayEquals(photo, Files.readAllBytes(new File(gallery.getStringArrayListExtra("image_urls").get(0)).toPath()));

        operate(sides[0], app.getString(R.string.operate_install)).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        ContactsStore contacts = Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        operate(sides[0], app.getString(R.string.operate_open)).performClick();
        Intent importIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsImportActivity.class.getName(), importIntent.getComponent().getClassName());
        ContactsImportActivity importer = Robolectric.buildActivity(ContactsImportActivity.class, importIntent).setup().get();
        importer.findViewById(R.id.contactsImport).performClick();
        assertTrue(contacts.rows.toString(), contacts.rows.toString().contains("Li Lei"));
        assertTrue(contacts.rows.toString().contains("13800000000"));
    }

    @Test
    public void senderCancelStopsBothSides() throws Exception {
        byte[] movie = random(300_000);
        TransferDoorActivity[] sides = connect(file("movie.mp4", movie));
        // Alice cancels before Bob's screen has taken the task in
        for (View row : rows(sides[1])) {
            if (row.findViewById(R.id.cancel) != null && row.findViewById(R.id.cancel).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.cancel).performClick();
            }
        }
        String peerCancelled = app.getString(R.string.transfer_peer_cancelled);
        waitFor(() -> textShown(sides[0], peerCancelled));
        assertTrue(new File(recvRoot, "video/movie.mp4").length() < movie.length);
        assertTrue(textShown(sides[1], app.getString(R.string.transfer_cancelled)));
    }

    /** A notice line the screen added to its list. */
    private static boolean textShown(TransferDoorActivity screen, String text) {
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.list)).getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Object data = ((ListItem) adapter.getGroup(g)).data;
            if (data instanceof TextItem && text.equals(((TextItem) data).text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectIphoneOpensTheHotspotAndShowsTheAddress() {
        ActivityController<ConnectIosFriend> c = Robolectric.buildActivity(ConnectIosFriend.class,
                new Intent(app, ConnectIosFriend.class).putExtra("from", "main")).setup();
        opened.add(c);
        ConnectIosFriend screen = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.apName)).getText().toString().endsWith("Bob"));
        assertTrue(((TextView) screen.findViewById(R.id.webAddress)).getText().toString().startsWith("http://"));
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The device's contacts store: keeps the rows written to it. */
    public static class ContactsStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
