/*
 * Tests the private box and ClearData under Robolectric: setting the PIN and question, unlocking
 * by PIN, answer or fingerprint, moving pictures in and out, the settings screen, closing on
 * background, and clearing data. Screens are driven one at a time. A click records a started
 * intent, next() pumps the main looper and takes the last start from the application, and the test
 * builds that screen itself and hands back any result with receiveResult. setBox walks the
 * first-time path from the drawer to BoxContentActivity and starts most tests; lock() is the entry
 * once a PIN exists. MediaStand answers media queries from files in a temporary folder.
 */
package com.fc.share.ui.activity.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.activity.ClearData;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The private box and ClearData (manage space). The box is opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class PrivateBoxTest {
    /**
     * Gives each test a fresh root folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's media store in the test: every file of the folder "media" under the root. */
    public static class MediaStand extends ContentProvider {
        /**
         * The test sets this before any query. It is static because Robolectric creates the
         * provider instance itself.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with a single _data column of file paths. A URI whose path contains
         * "video" gets the .mp4 files and any other URI gets the .png files; projection,
         * selection, arguments and sort order are ignored.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            String kind = uri.getPath().contains("video") ? ".mp4" : ".png";
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(kind)) c.addRow(new Object[]{f.getPath()});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        /**
         * Writes change nothing, and insert, delete and update report no effect.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void root() {
        // Before each test, points rootPath at the temporary folder and resets the user info.
        PrefsHelper.getInstance().putString("rootPath", tmp.getRoot().getPath());
        AppConfig.userInfo = new ModelClientInfo(); // as after login
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of 20 ms looper time plus 10 ms real sleep, about 6 s on the
        // looper clock, which is more than one one-second countdown tick.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(Activity a, String digits) {
        int[] keys = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5,
                R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9};
        // c - '0' indexes keys, so "1234" clicks num_1 to num_4 in order; only digit characters
        // are valid input.
        for (char c : digits.toCharArray()) a.findViewById(keys[c - '0']).performClick();
    }

    /** The screen started last (for a result or not); the ones before it are dropped. */
    /** Ticks the first row of a box chooser or manager, confirms, and waits for it to close. */
    private static void tickFirstAndConfirm(Activity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.list);
        // Clicks row 0 through performItemClick, passing a freshly inflated view as the clicked
        // view, then presses ok; the screen must finish within the wait.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.ok).performClick();
        waitFor(screen::isFinishing);
    }

    private static Intent next() {
        // Idling first lets starts that were posted to the main looper get recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication si = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent last = null;
        // Drains every start recorded on the application, whichever activity made it, keeps the
        // last one and clears the rest, so the next call sees only new starts. It returns null if
        // nothing was started.
        for (Intent i = si.getNextStartedActivity(); i != null; i = si.getNextStartedActivity()) last = i;
        si.clearNextStartedActivities();
        return last;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The main screen's drawer entry "box". */
    private static Intent drawerBox() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Discards whatever MainActivity starts during setup, so the following next() returns the
        // box entry's target.
        next();
        main.findViewById(R.id.main_box).performClick();
        return next();
    }

    /**
     * The drawer's box entry without a password: PIN twice, then the question. The set screen
     * stays open under the question screen and gets its result as the system hands it back.
     */
    private static BoxContentActivity setBox(String pin, String answer) {
        ActivityController<BoxPwdSetActivity> setScreen =
                Robolectric.buildActivity(BoxPwdSetActivity.class, drawerBox()).setup();
        BoxPwdSetActivity set = setScreen.get();
        // The set screen takes the PIN and its confirmation as one run of eight digits.
        type(set, pin + pin);
        set.findViewById(R.id.finish).performClick();
        Intent protect = next();
        // The lifecycle follows the system's order: set is paused, protect is built and shown,
        // then set is stopped. After finish, protect is paused, set is restarted, the result is
        // delivered, set is resumed, and protect is stopped and destroyed.
        setScreen.pause();
        ActivityController<BoxProtectActivity> protectScreen =
                Robolectric.buildActivity(BoxProtectActivity.class, protect).setup();
        setScreen.stop();
        BoxProtectActivity p = protectScreen.get();
        p.findViewById(R.id.question).performClick();
        ListView questions = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listView);
        // Picks the third question, index 2; the stored question is later checked against the same
        // index of box_questions.
        questions.getAdapter().getView(2, null, questions).performClick();
        ((TextView) p.findViewById(R.id.answer)).setText(answer);
        p.findViewById(R.id.finish).performClick();
        assertTrue(p.isFinishing());
        // The set screen must still be open underneath so it can take the result and start the
        // content screen that next() returns.
        assertFalse(set.isFinishing());
        protectScreen.pause();
        setScreen.restart();
        shadowOf(set).receiveResult(protect, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        setScreen.resume();
        protectScreen.stop().destroy();
        return start(BoxContentActivity.class, next());
    }

    /** The drawer's box entry with a password: the lock screen, from = 1. */
    private static BoxPwdAuthActivity lock() {
        return start(BoxPwdAuthActivity.class, drawerBox());
    }

    @Test
    public void firstPinAndQuestionThenPinUnlocksAfterRestart() {
        BoxContentActivity box = setBox("1234", "blue");
        // The PIN and the answer are stored hashed through FileUtils.hashPassword, while the
        // question is stored as its plain text.
        assertEquals(FileUtils.hashPassword("1234"), FileUtils.readSavedPassword());
        assertEquals(FileUtils.hashPassword("blue"), PrefsHelper.getInstance().getString("boxPwdAnswer", ""));
        assertEquals(box.getResources().getStringArray(R.array.box_questions)[2],
                PrefsHelper.getInstance().getString("boxPwdQuestion", ""));
        box.onBackPressed();

        BoxPwdAuthActivity auth = lock();
        // Four correct digits are enough without any confirm button: the lock starts the content
        // screen and finishes itself.
        type(auth, "1234");
        assertEquals(BoxContentActivity.class.getName(),
                next().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void twoDifferentEntriesKeepFinishOff() {
        BoxPwdSetActivity set = start(BoxPwdSetActivity.class, drawerBox());
        type(set, "12341235");
        // "1234" followed by "1235" don't match, so finish stays unclickable.
        assertFalse(set.findViewById(R.id.finish).isClickable());
    }

    @Test
    public void wrongPinIsRefusedWithRedTip() {
        setBox("1234", "blue").onBackPressed();
        BoxPwdAuthActivity auth = lock();
        type(auth, "4321");
        // On a wrong PIN the tip shows the tt_appdownloader_download_percent string, nothing
        // starts, and the lock stays open.
        assertEquals(auth.getString(R.string.tt_appdownloader_download_percent),
                ((TextView) auth.findViewById(R.id.inputTip)).getText().toString());
        assertNull(next());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void forgottenPinIsResetThroughTheQuestion() {
        setBox("1234", "blue").onBackPressed();
        BoxPwdAuthActivity auth = lock();
        auth.findViewById(R.id.forgetPwd).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.dialog_edit)).setText("red");
        // A wrong answer leaves the dialog open with its error text and starts nothing; the same
        // dialog then takes the right answer.
        d.findViewById(R.id.dialog_btn_right).performClick();
        assertEquals("回答错误", ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
        assertNull(next());

        ((TextView) d.findViewById(R.id.dialog_edit)).setText("blue");
        d.findViewById(R.id.dialog_btn_right).performClick();
        Intent reset = next();
        BoxPwdSetActivity set = start(BoxPwdSetActivity.class, reset);
        // Enters the new PIN 5566 twice as one run of digits.
        type(set, "55665566");
        set.findViewById(R.id.finish).performClick();
        assertEquals(FileUtils.hashPassword("5566"), FileUtils.readSavedPassword());
        // The set screen's result code alone, with null data, is enough for the lock to go on to
        // the content screen.
        shadowOf(auth).receiveResult(reset, shadowOf(set).getResultCode(), null);
        assertEquals(BoxContentActivity.class.getName(),
                next().getComponent().getClassName());
    }

    private static ShadowFingerprintManager finger() {
        FingerprintManager fm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager s = org.robolectric.shadow.api.Shadow.extract(fm);
        // Reports fingerprint hardware with one enrolled print and returns the shadow that drives
        // authentications.
        s.setIsHardwareDetected(true);
        s.setDefaultFingerprints(1);
        return s;
    }

    @Test
    public void fingerprintSetInBoxSettingsUnlocksTheBox() {
        ShadowFingerprintManager fp = finger();
        BoxContentActivity box = setBox("1234", "blue");
        box.findViewById(R.id.boxSet).performClick();
        BoxSetActivity set = start(BoxSetActivity.class, next());
        set.findViewById(R.id.set_finger).performClick();
        // A successful scan on set_finger still has to be confirmed by PIN on a lock screen before
        // boxFingerHasSet is stored.
        fp.authenticationSucceeds();
        Intent confirm = next();
        BoxPwdAuthActivity pin = start(BoxPwdAuthActivity.class, confirm);
        type(pin, "1234");
        shadowOf(set).receiveResult(confirm, shadowOf(pin).getResultCode(), null);
        assertTrue(PrefsHelper.getInstance().getBoolean("boxFingerHasSet", false));
        set.onBackPressed();
        box.onBackPressed();

        lock();
        // With the flag stored, a successful scan on the lock screen alone opens the content
        // screen.
        fp.authenticationSucceeds();
        box = start(BoxContentActivity.class, next());

        box.findViewById(R.id.boxSet).performClick();
        set = start(BoxSetActivity.class, next());
        set.findViewById(R.id.set_finger).performClick();
        fp.authenticationSucceeds();
        // A second successful scan on set_finger clears the flag. Because the default passed is
        // true, reading false proves that false was stored.
        assertFalse(PrefsHelper.getInstance().getBoolean("boxFingerHasSet", true));
    }

    @Test
    public void fingerprintLockoutCountsDown() throws Exception {
        finger();
        setBox("1234", "blue").onBackPressed();
        // Sets the flag directly, so the lock starts a scan without going through the settings
        // screen.
        PrefsHelper.getInstance().putBoolean("boxFingerHasSet", true);
        lock();
        // the device reports the lockout (Robolectric's shadow keeps the callback but has no call for it)
        FingerprintManager.AuthenticationCallback cb =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A lockout error brings up a dialog whose text counts down in seconds; the two waits
        // require 59 and then 58.
        cb.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "");
        final TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
        waitFor(() -> text.getText().toString().contains("请59秒"));
        waitFor(() -> text.getText().toString().contains("请58秒"));
    }

    @Test
    public void leavingTheLockRightAfterAFailedEnableScan() {
        ShadowFingerprintManager fp = finger();
        setBox("1234", "blue").onBackPressed();
        BoxPwdAuthActivity auth = lock();
        auth.findViewById(R.id.fingerSetLL).performClick();
        fp.authenticationFails();
        auth.onBackPressed();
        // Two seconds of looper time run whatever the failed scan left pending after back, and the
        // lock must still finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void picturesAndVideosAddViewAndRemove() throws Exception {
        File media = tmp.newFolder("media");
        MediaStand.dir = media;
        Robolectric.setupContentProvider(MediaStand.class, "media");
        // Puts one picture and one video in the media folder, which the provider registered under
        // authority media serves.
        Files.write(new File(media, "a.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(media, "b.mp4").toPath(), new byte[]{4});
        final BoxContentActivity box = setBox("1234", "blue");
        final View edit = box.findViewById(R.id.boxEdit);
        waitFor(() -> box.findViewById(R.id.picAdd).isShown());
        // While the box is empty, edit stays INVISIBLE once picAdd is shown.
        assertEquals(View.INVISIBLE, edit.getVisibility());

        box.findViewById(R.id.picAdd).performClick();
        Intent choose = next();
        final BoxChoicePicActivity c = start(BoxChoicePicActivity.class, choose);
        tickFirstAndConfirm(c);
        // Adding moves the picture: the original is gone, and a copy with .fnkc appended sits in
        // BoxFiles.getPicDir().
        assertFalse(new File(media, "a.png").exists());
        assertTrue(new File(BoxFiles.getPicDir(), "a.png.fnkc").exists());
        // Hands back the result code with no data; after it, edit becomes visible.
        shadowOf(box).receiveResult(choose, shadowOf(c).getResultCode(), null);
        assertEquals(View.VISIBLE, edit.getVisibility());

        ListView grid = box.findViewById(R.id.gridView);
        View row = grid.getAdapter().getView(0, null, grid);
        ((android.view.ViewGroup) row).getChildAt(0).performClick();
        Intent gallery = next();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("box", gallery.getStringExtra("from"));
        assertEquals("a.png", gallery.getStringArrayListExtra("image_urls").get(0));

        edit.performClick();
        Intent manage = next();
        final BoxPicManageActivity m = start(BoxPicManageActivity.class, manage);
        tickFirstAndConfirm(m);
        // Taking the picture out restores it to the root folder; once the result is handed back,
        // edit is hidden again.
        assertTrue(new File(tmp.getRoot(), "a.png").exists());
        shadowOf(box).receiveResult(manage, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals(View.INVISIBLE, edit.getVisibility());

        ((android.view.ViewGroup) box.findViewById(R.id.viewPageTitle)).getChildAt(1).performClick();
        // The title's second child, clicked just above, switches to the video page. Its chooser
        // lists only b.mp4, because MediaStand returns .mp4 files for video URIs.
        box.findViewById(R.id.videoAdd).performClick();
        Intent chooseVideo = next();
        assertEquals(BoxChoiceVideoActivity.class.getName(), chooseVideo.getComponent().getClassName());
        BoxChoiceVideoActivity v = start(BoxChoiceVideoActivity.class, chooseVideo);
        assertEquals(1, ((ListView) v.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void boxSettingsChangePin() {
        BoxContentActivity box = setBox("1234", "blue");
        box.findViewById(R.id.boxSet).performClick();
        BoxSetActivity set = start(BoxSetActivity.class, next());
        set.findViewById(R.id.set_pwd).performClick();
        BoxPwdAuthActivity auth = start(BoxPwdAuthActivity.class, next());
        type(auth, "1234");
        BoxPwdSetActivity change = start(BoxPwdSetActivity.class, next());
        type(change, "90009000");
        change.findViewById(R.id.finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FileUtils.hashPassword("9000"), FileUtils.readSavedPassword());
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());

        set.findViewById(R.id.set_question).performClick();
        auth = start(BoxPwdAuthActivity.class, next());
        type(auth, "9000");
        BoxProtectActivity question = start(BoxProtectActivity.class, next());
        ((TextView) question.findViewById(R.id.answer)).setText("green");
        question.findViewById(R.id.finish).performClick();
        assertTrue(question.isFinishing());
        assertEquals(FileUtils.hashPassword("green"), PrefsHelper.getInstance().getString("boxPwdAnswer", ""));
    }

    @Test
    public void boxScreensCloseWhenTheAppGoesToTheBackground() {
        // Builds the content screen directly, with no PIN, and opens the settings screen on top of
        // it.
        ActivityController<BoxContentActivity> under = Robolectric.buildActivity(BoxContentActivity.class).setup();
        under.get().findViewById(R.id.boxSet).performClick();
        ActivityController<BoxSetActivity> top =
                Robolectric.buildActivity(BoxSetActivity.class, next()).setup();
        under.pause().stop();
        // Stopping the lower screen alone, as happens when another box screen covers it, does not
        // finish it. Once the top screen is stopped too, leaving no box screen visible, both
        // finish.
        assertFalse(under.get().isFinishing());
        top.pause().stop();
        assertTrue(top.get().isFinishing());
        assertTrue(under.get().isFinishing());
    }

    @Test
    public void clearDataEmptiesTheBoxOnlyWithTheRightPin() throws Exception {
        setBox("1234", "blue").onBackPressed();
        File pic = new File(BoxFiles.getPicDir(), "x.png.fnkc");
        Files.write(pic.toPath(), new byte[]{1});
        ClearData clear = start(ClearData.class, new Intent());
        File data = new File(clear.getFilesDir(), "d.txt");
        Files.write(data.toPath(), new byte[]{1});
        // Ticks both data and box data before clear, which then asks for the box PIN on the same
        // screen.
        clear.findViewById(R.id.clear_data).performClick();
        clear.findViewById(R.id.clear_box_data).performClick();
        clear.findViewById(R.id.clear).performClick();
        type(clear, "1235");
        // A wrong PIN deletes nothing.
        assertTrue(pic.exists() && data.exists());
        // Runs two seconds of looper time before typing again, so whatever the wrong entry posted
        // has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(clear, "1234");
        waitFor(clear::isFinishing);
        assertFalse(pic.exists());
        assertFalse(data.exists());
        // With the right PIN the screen finishes, both files are gone, and the saved password and
        // answer are both empty.
        assertEquals("", FileUtils.readSavedPassword());
        assertEquals("", PrefsHelper.getInstance().getString("boxPwdAnswer", ""));
    }
}
