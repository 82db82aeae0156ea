package com.fc.share.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.activity.ReceivedFilesTest;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileTest;
import com.fc.share.ui.activity.connect.ConnectIosFriend;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.activity.transfermoment.ContactsImportActivity;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.activity.webtransfer.TransferItem;
import com.fc.share.ui.activity.webtransfer.WebRecvServer;
import com.fc.share.ui.activity.webtransfer.WebTransferRecvActivity;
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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Sending, receiving and Connect iPhone: two app sides in one JVM, a receiver (Bob) and a sender (Alice), over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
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

    /** Bob waits to receive; Alice finds his hotspot, picks him and sends what the chooser handed on. */
    private TransferDoorActivity[] connect(Intent send) {
        TransferDoorActivity receiver = open(new Intent(app, TransferDoorActivity.class).putExtra("type", 9));
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = wifi.getWifiApConfiguration().SSID;
        shadowOf(wifi).setScanResults(Arrays.asList(hotspot));

        AppConfig.userInfo.nick = "Alice";
        TransferDoorActivity sender = open(send);
        Dialog friends = ShadowDialog.getLatestDialog();
        ListView list = friends.findViewById(R.id.dialog_listView);
        TextView nick = list.getAdapter().getView(0, null, list).findViewById(R.id.nick);
        assertEquals("Bob", nick.getText().toString());
        ((View) nick.getParent()).performClick();
        friends.findViewById(R.id.dialog_btn).performClick();
        return new TransferDoorActivity[]{receiver, sender};
    }

    /** A file in a table of Alice's media store; returns the name the store gave it. */
    private static String add(Uri table, String dir, String name, byte[] data) throws Exception {
        File f = ChoiceFileTest.add(table, dir, name);
        Files.write(f.toPath(), data);
        return f.getName();
    }

    /** An app installed on Alice's phone; as on a device, its apk is named base.apk. */
    private void installApp(String pkg, String label, byte[] data) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = new File(tmp.newFolder(pkg), "base.apk").getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        Files.write(new File(info.applicationInfo.sourceDir).toPath(), data);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Alice taps Send on her main screen, ticks every group of every page of the chooser and sends. */
    private Intent chooseAll() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send).performClick();
        ChoiceFileActivity chooser = Robolectric.buildActivity(ChoiceFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = chooser.findViewById(R.id.viewPager);
        waitFor(() -> ChoiceFileTest.page(pager, 4) != null);
        ExpandableListView list = new ExpandableListView(chooser);
        for (int i = 0; i < 5; i++) {
            ExpandableListAdapter page = ChoiceFileTest.page(pager, i);
            for (int g = 0; g < page.getGroupCount(); g++) {
                page.getGroupView(g, true, null, list).findViewById(R.id.checkClick).performClick();
            }
        }
        chooser.findViewById(R.id.send).performClick();
        return shadowOf(chooser).getNextStartedActivity();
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
        byte[] maps = random(130_000);
        byte[] chess = random(90_000);
        byte[] otherChess = random(70_000);
        byte[] card = "BEGIN:VCARD\nVERSION:3.0\nFN:Li Lei\nTEL:13800000000\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);
        byte[] photo = random(30_000);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "photo.jpg", photo);
        String movieName = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "movie.mp4", movie);
        add(MediaStore.Files.getContentUri("external"), "Documents", "friends.vcf", card);
        installApp("com.example.maps", "Maps", maps);
        installApp("com.example.chess", "Chess", chess);
        // another vendor's app of the same label: two files of one task never share a name
        installApp("org.other.chess", "Chess", otherChess);
        TransferDoorActivity[] sides = connect(chooseAll());

        String finished = app.getString(R.string.transfer_finished);
        waitFor(() -> textShown(sides[1], finished) && allAt(sides[0], 1000) && allAt(sides[1], 1000));
        assertArrayEquals(movie, Files.readAllBytes(new File(recvRoot, "video/" + movieName).toPath()));
        assertArrayEquals(maps, Files.readAllBytes(new File(recvRoot, "apk/Maps.apk").toPath()));
        byte[] chess0 = Files.readAllBytes(new File(recvRoot, "apk/Chess.apk").toPath());
        byte[] chess1 = Files.readAllBytes(new File(recvRoot, "apk/Chess(1).apk").toPath());
        assertTrue(Arrays.equals(chess0, chess) ? Arrays.equals(chess1, otherChess) : Arrays.equals(chess0, otherChess) && Arrays.equals(chess1, chess));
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
        assertEquals(new File(recvRoot, "apk").getPath(), new File(install.getData().getPath()).getParent());

        ContactsStore contacts = Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        operate(sides[0], app.getString(R.string.operate_open)).performClick();
        Intent importIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsImportActivity.class.getName(), importIntent.getComponent().getClassName());
        ContactsImportActivity importer = Robolectric.buildActivity(ContactsImportActivity.class, importIntent).setup().get();
        importer.findViewById(R.id.contactsImport).performClick();
        assertTrue(contacts.rows.toString(), contacts.rows.toString().contains("Li Lei"));
        assertTrue(contacts.rows.toString().contains("13800000000"));
    }

    /** Both screens of any earlier send are left; Alice picks the file anew and sends it to Bob. */
    private TransferDoorActivity[] send(File file) throws Exception {
        tearDown();
        opened.clear();
        AppConfig.userInfo.nick = "Bob";
        return connect(new Intent(app, TransferDoorActivity.class)
                .putStringArrayListExtra("files", new ArrayList<>(List.of(file.getPath()))));
    }

    /** Sends the file and waits until both sides are done; returns Bob's screen. */
    private TransferDoorActivity sendToTheEnd(File file) throws Exception {
        TransferDoorActivity[] sides = send(file);
        waitFor(() -> textShown(sides[1], app.getString(R.string.transfer_finished)) && allAt(sides[0], 1000));
        return sides[0];
    }

    @Test
    public void aTakenNameIsContinuedOnlyForThatFilesUnfinishedReceive() throws Exception {
        byte[] big = random(128_000_000);
        byte[] changed = random(300_000);
        byte[] shorter = random(50_000);
        File notes = new File(tmp.newFolder("alice"), "notes.txt");
        Files.write(notes.toPath(), big);
        File held = new File(recvRoot, "doc/notes.txt");
        // Bob cancels once he holds part of it
        TransferDoorActivity[] sides = send(notes);
        View cancel = null;
        for (int i = 0; i < 5000 && cancel == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<View> shown = rows(sides[0]);
            cancel = shown.isEmpty() ? null : shown.get(0).findViewById(R.id.cancel);
        }
        for (int i = 0; i < 10_000_000 && held.length() == 0; i++) {
            Thread.onSpinWait();
        }
        cancel.performClick();
        // both sides show it cancelled: Bob's with his receive ended
        waitFor(() -> textShown(sides[1], app.getString(R.string.transfer_peer_cancelled))
                && rows(sides[0]).get(0).findViewById(R.id.error).getVisibility() == View.VISIBLE);
        long heldBytes = held.length();
        assertTrue(heldBytes > 0 && heldBytes < big.length);
        // sent again, only the missing part goes over and it ends byte for byte
        long sentBefore = AppConfig.totalSendSize;
        sendToTheEnd(notes);
        assertEquals(big.length - heldBytes, AppConfig.totalSendSize - sentBefore);
        assertArrayEquals(big, Files.readAllBytes(held.toPath()));
        // a different file of that name, then a shorter one, land whole under free names
        Files.write(notes.toPath(), changed);
        TextView name = rows(sendToTheEnd(notes)).get(0).findViewById(R.id.name);
        assertEquals("notes(1).txt", name.getText().toString());
        Files.write(notes.toPath(), shorter);
        sendToTheEnd(notes);
        assertArrayEquals(big, Files.readAllBytes(held.toPath()));
        assertArrayEquals(changed, Files.readAllBytes(new File(recvRoot, "doc/notes(1).txt").toPath()));
        assertArrayEquals(shorter, Files.readAllBytes(new File(recvRoot, "doc/notes(2).txt").toPath()));
    }

    @Test
    public void senderCancelStopsBothSides() throws Exception {
        byte[] movie = random(300_000);
        File file = new File(tmp.getRoot(), "movie.mp4");
        Files.write(file.toPath(), movie);
        TransferDoorActivity[] sides = connect(new Intent(app, TransferDoorActivity.class)
                .putStringArrayListExtra("files", new ArrayList<>(List.of(file.getPath()))));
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
    public void connectIphoneTakesWhatABrowserPostsToTheShownAddress() throws Exception {
        PrefsHelper.getInstance().putString("webSharePort", "0");
        ActivityController<ConnectIosFriend> c = Robolectric.buildActivity(ConnectIosFriend.class,
                new Intent(app, ConnectIosFriend.class).putExtra("from", "main")).setup();
        opened.add(c);
        ConnectIosFriend screen = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.apName)).getText().toString().endsWith("Bob"));
        String address = ((TextView) screen.findViewById(R.id.webAddress)).getText().toString();
        byte[] data = random(20_000);
        assertEquals(200, ReceivedFilesTest.upload(address, "note.txt", data));
        assertArrayEquals(data, Files.readAllBytes(new File(recvRoot, "doc/note.txt").toPath()));

        List<TransferItem> items = WebRecvServer.getInstance().getItems();
        waitFor(() -> !items.isEmpty() && items.get(items.size() - 1).state == 2);
        ListView rows = Robolectric.buildActivity(WebTransferRecvActivity.class).setup().get().findViewById(R.id.list);
        View row = rows.getAdapter().getView(items.size() - 1, null, rows);
        assertEquals("note.txt", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Leaving stops the server.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        try {
            fail("still serving after leaving: HTTP " + ReceivedFilesTest.upload(address, "late.txt", data));
        } catch (IOException expected) {
        }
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
