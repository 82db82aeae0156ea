package com.jalrazo.bbb.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ads.core.AdConfig;
import com.ads.core.XxApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 3: the home screen's hook shows the reward prompt and the agreement dialog when their delays are set. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdTest {

    /** The home side of the ad chain with a plain content, as the main screen joins it. */
    public static class Home extends DHomeActivity {
        @Override
        protected void initContent() {
            setContentView(new FrameLayout(this));
        }
    }

    @Before
    public void setUp() {
        XxApplication.initConfig(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void nothingShowsWithoutDelays() {
        Robolectric.buildActivity(Home.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rewardPromptThenAgreementDialog() {
        AdConfig.showAd = "2";
        AdConfig.ttRewardPosId = "888";
        AdConfig.rewardDelayMillis = "100";
        AdConfig.rewardMsg = "{\"a\":1,\"t\":\"Reward\",\"m\":\"Watch a video?\",\"p\":\"OK\",\"n\":\"No\",\"n1\":0}";
        AdConfig.yyxyDelayMillis = "300";
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals("Watch a video?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, prompt.isShowing());
        assertEquals(false, home.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("the agreement dialog over the home screen", aaa.aaa.bbb.xy.XyDialog.class, ShadowDialog.getLatestDialog().getClass());
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    }
}
