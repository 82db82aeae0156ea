/*
 * Exercises the drawer's screens under Robolectric against a local HTTP server that replays a JSON
 * file written for each test. Settings go through PrefsHelper, and the static AppConfig fields are
 * reset before each test. A test either builds a screen straight from an explicit Intent, or logs
 * in with LoginStartTest.startToMain and clicks a drawer item. In the second case the screen is
 * built from the Intent main started, and main and next are kept for returning a result. Network
 * work finishes on other threads, so waitFor alternates looper idling with real sleeps until a
 * condition holds. The api.base property points the app at the server, and tearDown clears it and
 * stops the server.
 */
package com.fc.share.ui.activity.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.login.LoginStartTest;
import com.fc.share.ui.freeinvite.WebService;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** The drawer's screens: settings, messages, invite, account, about, help and the agreement viewer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * Each test gets a fresh directory, used as the storage root and for the server's data file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ApiServer server;
    private MainActivity main;
    private Intent next;

    @Before
    public void setUp() {
        // rootPath points into the temp folder so files written by the screens stay inside it.
        PrefsHelper.getInstance().putString("rootPath", tmp.getRoot().getPath());
        AppConfig.userInfo = new ModelClientInfo();
        AppConfig.userInfo.nick = "me";
        // A null config makes the screens that need the share config fetch it.
        AppConfig.config = null;
    }

    @After
    public void tearDown() {
        // Only serve() sets server, so tests that never call it skip the stop.
        if (server != null) {
            server.stop();
        }
        System.clearProperty("api.base");
    }

    /** The API stand-in with the given messages (pages of 5) and share id 1. */
    private void serve(int messages) throws Exception {
        // Message i gets title "m"+i, HTML content "<b>c"+i+"</b>", and a time one day (86400000
        // ms) earlier per index. A comma goes before every entry but the first, so serve(12)
        // yields m0 through m11.
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < messages; i++) {
            list.append(i == 0 ? "" : ",").append("{\"title\":\"m").append(i).append("\",\"time\":").append(1700000000000L - i * 86400000L)
                    .append(",\"content\":\"<b>c").append(i).append("</b>\"}");
        }
        File data = tmp.newFile("api.json");
        // With pageSize 5, twelve messages split into pages of 5, 5 and 2. The share carries
        // IDShare 1.
        Files.write(data.toPath(), ("{\"pageSize\":5,\"share\":{\"IDShare\":1,\"Title\":\"t\",\"Content\":\"c\",\"Icon\":\"http://127.0.0.1/i.png\","
                + "\"UrlQQHy\":\"http://127.0.0.1/q\",\"UrlQQZone\":\"http://127.0.0.1/z\",\"UrlWeixinHY\":\"http://127.0.0.1/w\","
                + "\"UrlWeixinPYQ\":\"http://127.0.0.1/p\"},\"messages\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
        // Port 0 takes any free port, which is read back for api.base.
        server = new ApiServer(data).start(0);
        System.setProperty("api.base", "http://127.0.0.1:" + server.getPort());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of 20 ms fake time and 10 ms real time. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            // ISO-8859-1 maps every byte to one char, so binary bodies such as the APK compare
            // byte for byte as strings.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static <T extends Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** Login to the main screen, then the drawer item; the screen it starts is built from its Intent. */
    private <T extends Activity> T fromDrawer(int item, Class<T> c) throws Exception {
        // A full login runs first so MainActivity is built from the exact intent the launcher
        // started.
        main = Robolectric.buildActivity(MainActivity.class, LoginStartTest.startToMain(login -> { })).setup().get();
        // rootPath is written again after login, so the screen under test uses the temp root
        // whatever the login flow stored.
        PrefsHelper.getInstance().putString("rootPath", tmp.getRoot().getPath());
        main.findViewById(item).performClick();
        // next is kept so a later result can be delivered to main for this same request.
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(c, next).setup().get();
    }

    private static void back(Activity a) {
        // Only a key-down is sent, straight to onKeyDown, with no key-up.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the storage picker, checks it offers rowCount volumes, picks row and confirms. */
    private static void pickStorage(SetActivity set, int rowCount, int row) {
        set.findViewById(R.id.settings_storage).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) d.findViewById(R.id.dialog_listView);
        // The adapter count must equal the number of storage volumes offered.
        assertEquals(rowCount, rows.getAdapter().getCount());
        // The row view is made fresh from the adapter, so clicking its rl child goes through the
        // adapter's own click handling.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.rl).performClick();
        click(d, R.id.dialog_btn);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedOnBackAndSurviveRestart() throws Exception {
        SetActivity set = fromDrawer(R.id.main_set, SetActivity.class);
        set.findViewById(R.id.settings_connect_button).performClick();
        set.findViewById(R.id.settings_autoUpdate_button).performClick();
        pickStorage(set, 1, 0);
        assertTrue(text(set, R.id.settings_storage_path).endsWith("/FeiNiao"));
        // Before back, the auto-update flag still reads true with true as the default, so the
        // toggle is not yet stored as false.
        assertTrue(PrefsHelper.getInstance().getBoolean("set_auto_update", true));
        back(set);
        assertTrue(set.isFinishing());
        PrefsHelper p = PrefsHelper.getInstance();
        // After back, connect-confirm reads true against a false default and auto-update reads
        // false against a true default, which proves both were written on leaving.
        assertTrue(p.getBoolean("set_connect_confirm", false));
        assertFalse(p.getBoolean("set_auto_update", true));
        assertEquals(FileUtils.getDefaultRootPath(), p.getString("rootPath", ""));

        // A fresh screen must load the stored values: one more tap on connect turns it off, while
        // auto-update keeps its saved false.
        SetActivity again = open(SetActivity.class);
        again.findViewById(R.id.settings_connect_button).performClick();
        back(again);
        assertFalse(PrefsHelper.getInstance().getBoolean("set_connect_confirm", true));
        assertFalse(PrefsHelper.getInstance().getBoolean("set_auto_update", true));
    }

    /** A phone with two card slots: the first card is unmounted (no files dir), the second is in. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoCards extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card/Android/data/com.feiniaokc.fc/files");
            return new File[]{getExternalFilesDir(type), null, type == null ? card : new File(card, type)};
        }
    }

    @Test
    @Config(shadows = TwoCards.class)
    public void storageCanBeSetOnTheMountedCard() throws Exception {
        SetActivity set = open(SetActivity.class);
        // The null entry is not offered, so there are 2 rows and row 1 is the mounted card.
        pickStorage(set, 2, 1);
        // The label shows the card's files dir plus /FeiNiao, after the card's prefix text.
        assertEquals("SD卡/Android/data/com.feiniaokc.fc/files/FeiNiao", text(set, R.id.settings_storage_path));
    }

    @Test
    public void cacheSizeLeavesOutTheHeadAndClearingKeepsIt() throws Exception {
        // head.png sits in the file cache and is set as the user's head, so it must be left out of
        // the size and survive clearing.
        File head = new File(FileUtils.getFileCacheDir(), "head.png");
        File cached = new File(FileUtils.getFileCacheDir(), "a/b.jpg");
        File data = new File(FileUtils.getDataCacheDir(), "d.json");
        for (File f : new File[]{head, cached, data}) {
            f.getParentFile().mkdirs();
        }
        Files.write(head.toPath(), new byte[300]);
        Files.write(cached.toPath(), new byte[1024]);
        Files.write(data.toPath(), new byte[1024]);
        AppConfig.userInfo.headName = head.getPath();

        SetActivity set = open(SetActivity.class);
        // Waiting for the clean button to become clickable is the test's sign that the size count
        // has finished.
        waitFor(() -> set.findViewById(R.id.settings_cleancache).isClickable());
        // Counts 1024 + 1024 = 2048 bytes; the 300-byte head is not included.
        assertEquals("当前缓存 " + FileUtils.formatFileSize(2048), text(set, R.id.settings_cache));
        set.findViewById(R.id.settings_cleancache).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn_right);
        waitFor(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("当前缓存 0KB", text(set, R.id.settings_cache));
        assertTrue(head.exists());
        assertFalse(cached.exists());
        assertFalse(data.exists());
    }

    @Test
    public void messagesLoadPageByPageUntilTheLast() throws Exception {
        serve(12);
        MsgActivity msg = open(MsgActivity.class);
        ListView list = (ListView) msg.findViewById(R.id.list);
        // Expects the 5 rows of page one plus 1 footer row.
        waitFor(() -> list.getAdapter().getCount() == 5 + 1);
        // The loading dialog must be closed once the first page arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each round scrolls 400 px toward the end so further pages load. Pages of 5, 5 and 2 plus
        // the footer give 13 rows.
        waitFor(() -> {
            list.scrollListBy(400);
            return list.getAdapter().getCount() == 12 + 1;
        });
        assertEquals(View.GONE, msg.findViewById(R.id.noDataLL).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("m0", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The content is rendered from HTML, so the <b> tags do not appear in the text.
        assertEquals("c0", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(FileUtils.formatDate(1700000000000L, "yyyy-MM-dd"), ((TextView) row.findViewById(R.id.date)).getText().toString());
        // The footer makes the list wrap the adapter in a HeaderViewListAdapter. Twelve messages
        // at 5 per page give 3 pages, all of them loaded.
        MsgAdapter adapter = (MsgAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(3, adapter.getCurrentPage());
        assertEquals(3, adapter.getPageCount());
        // On the last page the footer no longer shows loading.
        assertFalse(footerLoading(list));
    }

    /** Whether the list's bottom row says that more is loading. */
    private static boolean footerLoading(ListView list) {
        // The footer is the adapter's last position.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return footer.findViewById(R.id.loading_content).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noMessagesShowsTheEmptyView() throws Exception {
        serve(0);
        MsgActivity msg = open(MsgActivity.class);
        waitFor(() -> msg.findViewById(R.id.noDataLL).getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(footerLoading((ListView) msg.findViewById(R.id.list)));
    }

    @Test
    public void qqAndMomentsSharesReachTheServer() throws Exception {
        serve(0);
        InviteActivity invite = open(InviteActivity.class);
        invite.findViewById(R.id.qq).performClick();
        // The first tap is expected only to load the share config. Once it is set, the next tap
        // posts a share.
        waitFor(() -> AppConfig.config != null);
        invite.findViewById(R.id.qq).performClick();
        // Polls the server's /stub/shares record: shareType "1" after qq and "4" after pyq, both
        // carrying shareId "1" from the served config.
        waitFor(() -> shares().contains("\"shareType\":\"1\""));
        invite.findViewById(R.id.pyq).performClick();
        waitFor(() -> shares().contains("\"shareType\":\"4\""));
        assertTrue(shares().contains("\"shareId\":\"1\""));
    }

    private String shares() {
        try {
            return get("http://127.0.0.1:" + server.getPort() + "/stub/shares");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void refusedShareShowsTheServersMessage() throws Exception {
        serve(0);
        // The config is set directly with IDShare 7, while the served data only has 1. The
        // server's refusal text must reach a toast, and no share may be recorded.
        AppConfig.config = new AppConfig.Config();
        AppConfig.config.share = new AppConfig.Share();
        AppConfig.config.share.IDShare = 7;
        AppConfig.config.share.Title = "t";
        AppConfig.config.share.UrlQQZone = "http://127.0.0.1/z";
        open(InviteActivity.class).findViewById(R.id.qzone).performClick();
        waitFor(() -> "unknown share id 7".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shares().contains("shareId"));
    }

    /** The phone's Bluetooth app, which takes the SEND of a file. */
    private static void bluetoothApp() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
        ResolveInfo bt = new ResolveInfo();
        bt.activityInfo = new ActivityInfo();
        bt.activityInfo.packageName = "com.android.bluetooth";
        bt.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
        bt.activityInfo.applicationInfo = new ApplicationInfo();
        bt.activityInfo.applicationInfo.processName = "com.android.bluetooth";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, bt);
    }

    @Test
    public void bluetoothSendsTheApkToTheBluetoothApp() throws Exception {
        bluetoothApp();
        InviteActivity invite = open(InviteActivity.class);
        invite.findViewById(R.id.blooth).performClick();
        // Bluetooth starts off, so confirming must first request ACTION_REQUEST_ENABLE for a
        // result.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn_right);
        Intent enable = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is switched on before the OK result is delivered, so the screen sees it
        // enabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(invite).receiveResult(enable, Activity.RESULT_OK, null);
        Intent started = shadowOf(invite).getNextStartedActivity();
        assertEquals("com.android.bluetooth", started.getComponent().getPackageName());
        // The stream extra must point at the app's own APK, its sourceDir.
        assertEquals(new File(invite.getApplicationInfo().sourceDir).getPath(),
                ((android.net.Uri) started.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        back(invite);
        // Back must leave Bluetooth off again, as it was before this screen asked to enable it.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void bluetoothThatWasOnStaysOnAfterASend() throws Exception {
        bluetoothApp();
        // Already on, so no enable request is expected; the send starts at once, and back must
        // leave Bluetooth on.
        BluetoothAdapter.getDefaultAdapter().enable();
        InviteActivity invite = open(InviteActivity.class);
        invite.findViewById(R.id.blooth).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn_right);
        assertEquals("com.android.bluetooth", shadowOf(invite).getNextStartedActivity().getComponent().getPackageName());
        back(invite);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void webInviteStartsTheHotspotAndServesTheApk() throws Exception {
        InviteActivity invite = open(InviteActivity.class);
        invite.findViewById(R.id.web).performClick();
        Intent page = shadowOf(invite).getNextStartedActivity();
        WebFreeActivity web = Robolectric.buildActivity(WebFreeActivity.class, page).setup().get();
        // Robolectric does not answer the permission request on its own, so the grant is applied
        // and the result for code 110 is delivered by hand.
        assertEquals(110, shadowOf(web).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        web.onRequestPermissionsResult(110, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The hotspot name is the fixed prefix followed by the nick "me" set in setUp.
        assertEquals("WI-FI：me", text(web, R.id.apName));
        assertEquals(View.INVISIBLE, web.findViewById(R.id.reStartAp).getVisibility());
        // Starting the hotspot must also start WebService.
        Intent service = shadowOf(web).getNextStartedService();
        assertEquals(WebService.class.getName(), service.getComponent().getClassName());
        String address = FileUtils.getWebAddress();
        assertEquals(address, text(web, R.id.nick));
        // The QR bitmap's pixels are decoded with ZXing. The text must equal the web address shown
        // in the nick view.
        Bitmap qr = ((BitmapDrawable) ((ImageView) web.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(address, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

        // Builds WebService from the started intent and runs onStartCommand with flags 0 and
        // startId 1, so it serves on FileUtils.WEB_PORT.
        ServiceController<WebService> ws = Robolectric.buildService(WebService.class, service).create().startCommand(0, 1);
        try {
            String local = "http://127.0.0.1:" + FileUtils.WEB_PORT;
            // The index page must link to /app.apk, and that download must equal the APK's bytes.
            assertTrue(get(local + "/").contains("href=\"/app.apk\""));
            File apk = new File(web.getApplicationInfo().sourceDir);
            assertTrue(apk.length() > 0);
            assertEquals(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.ISO_8859_1), get(local + "/app.apk"));
        } finally {
            // Destroyed in finally so the port is released even when an assertion fails.
            ws.destroy();
        }
        back(web);
        // Back must stop WebService.
        assertEquals(WebService.class.getName(), shadowOf(web).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void getPermissionsRestartsTheHotspotAndCloses() throws Exception {
        GetPermissionsActivity g = open(GetPermissionsActivity.class);
        g.findViewById(R.id.toSet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without location permission the first tap shows the failure toast and leaves the screen
        // open. After the grant, the same tap closes it.
        assertEquals("重启热点失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(g.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        g.findViewById(R.id.toSet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(g.isFinishing());
    }

    @Test
    public void accountSavesNickAndHeadForTheMainScreen() throws Exception {
        AccountActivity a = fromDrawer(R.id.userLL, AccountActivity.class);
        ((TextView) a.findViewById(R.id.nick)).setText("bob");
        ((android.view.ViewGroup) a.findViewById(R.id.heads)).getChildAt(2).performClick();
        // Child 2 of heads picks head 2. Save must finish with RESULT_OK and store the nick and
        // head in AppConfig and the preferences.
        a.findViewById(R.id.save).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("bob", AppConfig.userInfo.nick);
        assertEquals(FileUtils.getHeadName(2), AppConfig.userInfo.headName);
        assertEquals("bob", PrefsHelper.getInstance().getString("nick", ""));
        assertEquals(FileUtils.getHeadName(2), PrefsHelper.getInstance().getString("head", ""));
        // Delivers the account screen's result to main for the request it started. Main's drawer
        // header must then show the new nick.
        shadowOf(main).receiveResult(next, shadowOf(a).getResultCode(), null);
        assertEquals("bob", text(main.findViewById(R.id.mainNavigation), R.id.name));
    }

    @Test
    public void aboutHelpAndPrivacyScreensShowTheirText() throws Exception {
        AboutActivity about = open(AboutActivity.class);
        // The app name comes from the label and the version from versionName.
        assertEquals(about.getApplicationInfo().loadLabel(about.getPackageManager()).toString(), text(about, R.id.appName));
        assertTrue(text(about, R.id.version).contains(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName));
        HelpActivity help = open(HelpActivity.class);
        back(help);
        assertTrue(help.isFinishing());
        // Type 2 opens the privacy text. The test waits because the text appears only after
        // loading, then compares it with the asset, trimmed.
        UserProtocolActivity p = Robolectric.buildActivity(UserProtocolActivity.class,
                new Intent().putExtra("type", 2)).setup().get();
        String privacy;
        try (InputStream in = p.getAssets().open("fnck_privacy.txt")) {
            privacy = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        waitFor(() -> text(p, R.id.textView).length() > 0);
        assertEquals(privacy.trim(), text(p, R.id.textView).trim());
    }
}
