/*
 * Drives MainActivity under Robolectric. Every delayed step runs only when idle moves the main
 * looper's clock forward. Each test first sets static AdConfig strings, then builds the activity
 * from the intent that LoginStartTest.startToMain returns. It then checks the shown dialogs and
 * the reward counter kept in shared preferences. A dialog count taken before the activity is built
 * is the baseline: if the count is unchanged afterwards, nothing new appeared.
 */
package com.jalrazo.bbb.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ads.core.AdConfig;
import com.ads.core.XxManager;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.login.LoginStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** On the main screen reached from the launcher, the home hook shows the reward ad and the agreement dialog when their delays are set. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdTest {

    /**
     * These are the prompt settings put into AdConfig.rewardMsg. The reward test expects the m
     * text as the prompt's message.
     */
    private static final String ASK = "{\"a\":1,\"t\":\"领取奖励\",\"m\":\"看视频领取奖励\",\"p\":\"看视频\",\"n\":\"不了\",\"n1\":0}";

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then. idle(0)
     * runs only what is already due, such as work a click has just posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the counter in the jh_sdk_db preferences under show_ad_count_<versionName>_4, and
     * gives 0 when it is absent. For example, versionName 1.0 gives the key show_ad_count_1.0_4.
     */
    private static int rewardCount(Activity a) throws Exception {
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        return a.getSharedPreferences("jh_sdk_db", 0).getInt("show_ad_count_" + version + "_4", 0);
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible, before any
     * idle call releases delayed work.
     */
    private static MainActivity main(Intent fromLogin) {
        return Robolectric.buildActivity(MainActivity.class, fromLogin).setup().get();
    }

    @Test
    public void nothingShowsWithTheShippedSettings() throws Exception {
        // The intent is built before the baseline is counted, so any dialog shown on the way there
        // is already in the baseline.
        Intent toMain = LoginStartTest.startToMain(login -> { });
        int shown = ShadowDialog.getShownDialogs().size();
        main(toMain);
        // Five seconds of simulated time pass, and the shown-dialog count must not grow.
        idle(5000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rewardVideoPlaysAndIsCountedThenAgreementDialog() throws Exception {
        AdConfig.showAd = "2";
        AdConfig.ttAppId = "5001";
        AdConfig.ttRewardPosId = "888";
        AdConfig.showAdCount = "1";
        AdConfig.rewardDelayMillis = "800";
        AdConfig.rewardMsg = ASK;
        AdConfig.yyxyDelayMillis = "8000";
        MainActivity main = main(LoginStartTest.startToMain(login -> { }));
        // 850 ms passes the 800 ms reward delay, so the prompt is up.
        idle(850);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("看视频领取奖励", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue("the reward video over the main screen", video.isShowing());
        assertEquals("REWARD AD 888", ((TextView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // Nothing is counted while the video is still playing.
        assertEquals(0, rewardCount(main));
        idle(TTRewardVideoAd.PLAY_MILLIS);
        assertFalse(video.isShowing());
        assertEquals("watched: counted once", 1, rewardCount(main));
        // One counted show reaches the cap of 1, so the reward type is refused from now on.
        assertFalse("the cap of 1 stops further shows", XxManager.isShowXx(main, XxManager.TYPE_REWARD));
        assertFalse(main.isFinishing());

        // Simulated time is now 850 + 5000 + 3000 = 8850 ms, past the 8000 ms agreement delay.
        idle(3000);
        assertEquals("the agreement dialog over the main screen", aaa.aaa.bbb.xy.XyDialog.class, ShadowDialog.getLatestDialog().getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void declinedPromptOrUnknownSlotShowsNoAd() throws Exception {
        AdConfig.showAd = "2,2";
        AdConfig.ttRewardPosId = "not-a-slot";
        AdConfig.showAdCount = "1";
        AdConfig.rewardDelayMillis = "100";
        AdConfig.rewardMsg = ASK;
        Intent toMain = LoginStartTest.startToMain(login -> { });
        MainActivity main = main(toMain);
        // 150 ms passes the 100 ms prompt delay.
        idle(150);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(prompt.isShowing());
        assertFalse(main.isFinishing());

        // With a set to 2 instead of 1, the second screen must show no new dialog at all, because
        // the slot id still makes the load fail.
        AdConfig.rewardMsg = "{\"a\":2}";
        int shown = ShadowDialog.getShownDialogs().size();
        main(toMain);
        idle(1000);
        assertEquals("both providers fail to load: no window", shown, ShadowDialog.getShownDialogs().size());
        // getSharedPreferences is per application, so the first activity's counter also covers the
        // second screen.
        assertEquals(0, rewardCount(main));
    }
}
