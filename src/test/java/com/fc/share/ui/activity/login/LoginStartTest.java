/*
 * Drives the launcher screen through its two agreement dialogs and the permission requests until
 * it starts the main screen. It also checks that the splash ad appears along the way. startToMain
 * is shared with other test classes. It steps the paused main looper in small slices and accepts
 * the dialogs in reverse of their show order. It grants every permission request and calls the
 * caller's hook between steps, so a test can sample the launcher while it is still open. Static
 * AdConfig and AppConfig fields are process-wide state, so they must be set before the launcher is
 * built.
 */
package com.fc.share.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ads.core.AdConfig;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/** From the launcher through the agreements and the permission request to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    /**
     * Advances fake time in 50 ms slices, for example 18 slices for run(900). The 5 ms real sleep
     * between slices gives background threads time to post their results back to the main looper.
     */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * The checkbox is ticked before button1 is pressed, the same order a user would follow.
     */
    private static void tapAgree(Dialog d) {
        ((CheckBox) d.findViewById(android.R.id.checkbox)).performClick();
        d.findViewById(android.R.id.button1).performClick();
    }

    /** Answers a permission request as a user who grants all. */
    static void grant(Activity activity, Intent request) {
        // The names are taken from the request itself, so whatever set the activity asked for is
        // granted. The zero-filled result array reads as PERMISSION_GRANTED for each entry,
        // because that constant is 0.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting in the shadow application first means later permission checks agree with the
        // result that is delivered next.
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
    }

    /** Starts the launcher, accepts both agreements by tapping, grants every request; returns the intent that leaves login. */
    public static Intent startToMain(Consumer<LoginActivity> whileLoading) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, resume and visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        run(900);
        // The shown dialogs are listed in show order. The later one at index 1 is on top, so it is
        // accepted first, and the first must still be showing afterwards.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals("agreement and privacy dialogs", 2, dialogs.size());
        tapAgree(dialogs.get(1));
        assertTrue(dialogs.get(0).isShowing());
        tapAgree(dialogs.get(0));
        // Both reads default to true, so getting false proves the launcher stored false after each
        // acceptance.
        assertFalse(app.getSharedPreferences("yhxy.key", 0).getBoolean("yhxy.key", true));
        assertFalse(app.getSharedPreferences("yszc.key", 0).getBoolean("yszc.key", true));
        run(100);

        // The first activity started after acceptance must be the permission request, not the main
        // screen.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
        // Runs at most 100 rounds of 100 ms fake time, about 10 s. The loop ends once an intent
        // with a component, an explicit start, appears. Permission requests carry only an action,
        // so they are granted and looping continues. A null means nothing has started yet.
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) {
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                grant(login, next);
            }
            run(100);
            // The hook runs after each step while the launcher is still alive, before the next
            // started intent is read.
            whileLoading.accept(login);
            next = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("main screen opened", next);
        // The launcher must finish itself once it has started the next screen.
        assertTrue(login.isFinishing());
        return next;
    }

    @Test
    public void agreementsPermissionsThenMainScreen() throws Exception {
        Intent next = startToMain(login -> { });
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must have filled in a nick and saved it inside the clientInfo preference.
        assertNotNull(AppConfig.userInfo.nick);
        assertTrue(PrefsHelper.getInstance().getString("clientInfo", "").contains(AppConfig.userInfo.nick));
    }

    /** With the TT provider listed, the splash ad shows in the launcher's ad container before main opens. */
    @Test
    public void ttSplashAdShowsThenMainOpens() throws Exception {
        RuntimeEnvironment.getApplication();
        // The ad settings are static and must be in place before startToMain builds the launcher.
        AdConfig.showAd = "2";
        AdConfig.ttAppId = "5001";
        AdConfig.ttSplashPosId = "887";
        AdConfig.adFilterCity = "";
        // A one-element array lets the lambda write the value. It keeps the largest child count of
        // the view tagged xx_splash seen at any step, since the container may be emptied before
        // the main screen opens.
        int[] adViews = {0};
        Intent next = startToMain(login -> {
            ViewGroup ad = login.getWindow().getDecorView().findViewWithTag("xx_splash");
            adViews[0] = Math.max(adViews[0], ad == null ? 0 : ad.getChildCount());
        });
        // At its peak the ad container held exactly one child.
        assertEquals("placeholder ad shown", 1, adViews[0]);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
