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
import android.widget.CheckBox;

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

/** Job 1: from the launcher through the agreements and the permission request to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static void tapAgree(Dialog d) {
        ((CheckBox) d.findViewById(android.R.id.checkbox)).performClick();
        d.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void agreementsPermissionsThenMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        run(900);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals("agreement and privacy dialogs", 2, dialogs.size());
        tapAgree(dialogs.get(1));
        assertTrue(dialogs.get(0).isShowing());
        tapAgree(dialogs.get(0));
        assertFalse(app.getSharedPreferences("yhxy.key", 0).getBoolean("yhxy.key", true));
        assertFalse(app.getSharedPreferences("yszc.key", 0).getBoolean("yszc.key", true));
        run(100);

        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] granted = new int[PERMISSIONS.length];
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, answer);

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("main screen opened", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotNull(AppConfig.userInfo.nick);
        assertTrue(PrefsHelper.getInstance().getString("clientInfo", "").contains(AppConfig.userInfo.nick));
    }
}
