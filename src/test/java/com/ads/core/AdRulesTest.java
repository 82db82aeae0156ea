/*
 * Pins the rules behind the splash and reward ads. These cover version-to-id matching, loading the
 * settings file into AdConfig's static fields, and the show gate by provider list, position id,
 * count cap, start time and city filter. They also cover the permission prompt cap and the splash
 * waterfall's single hand-over. Because AdConfig is static, setUp reloads the shipped settings
 * before each test, and each test then overrides only the fields it needs.
 */
package com.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aaa.aaa.bbb.IpUtil;
import stubserver.IpLocationServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules the splash and reward ads rest on: settings, version ids, the show gate, the waterfall. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    private Activity activity;

    @Before
    public void setUp() {
        XxApplication.initConfig(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so that later tests use the default location lookup address again.
        System.clearProperty(IpUtil.URL_PROPERTY);
    }

    @Test
    public void versionMatcherPicksRangeThenFallback() {
        VersionMatcher m = new VersionMatcher();
        // 150 lies inside 100-200, so "a". 300 matches the single version, so "b". 250 matches
        // neither, so the bare entry "c" is the fallback.
        assertEquals("a", m.getIdForVersion(150, "100-200:a,300:b,c"));
        assertEquals("b", m.getIdForVersion(300, "100-200:a,300:b,c"));
        assertEquals("c", m.getIdForVersion(250, "100-200:a,300:b,c"));
        // A reversed range still matches, so the order of the bounds does not matter.
        assertEquals("a", m.getIdForVersion(150, "200-100:a"));
        // No match and no bare fallback gives "", as does blank text.
        assertEquals("", m.getIdForVersion(150, "300:b"));
        assertEquals("", m.getIdForVersion(150, " "));
    }

    @Test
    public void missingSettingsFileKeepsDefaults() throws Exception {
        AdConfig.nextMethod = "startHomeActivity";
        AdConfig.delayMillis = "1000";
        AdConfig.maxPermissionPrompts = -1;
        // A fresh AssetManager built through its public no-arg constructor holds no assets, so
        // opening the settings file fails.
        final AssetManager empty = AssetManager.class.getConstructor().newInstance();
        Context noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return empty;
            }
        };
        // The failed load must leave every earlier value in place; showAd reads "-1", the value
        // the gate treats as off.
        XxApplication.initConfig(noAssets);
        assertEquals("startHomeActivity", AdConfig.nextMethod);
        assertEquals("1000", AdConfig.delayMillis);
        assertEquals(-1, AdConfig.maxPermissionPrompts);
        assertEquals("-1", AdConfig.showAd);
    }

    @Test
    public void shippedSettingsReachTheNamesTheyAreReadUnder() {
        // These values come from the shipped settings file and check that each setting lands in
        // the field the code reads.
        assertEquals("bbb", AdConfig.nextMethod);
        assertEquals("insertXxNone", AdConfig.splashMethodName);
        assertEquals("executeShow", AdConfig.homeMethodName);
        assertEquals("0", AdConfig.forcePermission);
        assertEquals("2", AdConfig.dialogFlag);
        assertEquals("", AdConfig.dialogDelay);
        assertEquals(-1, AdConfig.maxPermissionPrompts);
    }

    @Test
    public void gateNeedsAListedProviderWithAPositionId() {
        // "-1" turns ads off whatever else is set.
        AdConfig.showAd = "-1";
        assertFalse(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
        AdConfig.showAd = "1,2";
        // The provider is listed but has no splash position id, so the gate is still closed.
        AdConfig.ttSplashPosId = "";
        assertFalse(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
        AdConfig.ttSplashPosId = "887";
        assertTrue(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
        // Only one of the two listed names resolves to a provider.
        assertEquals(1, XxManager.getXxControls("1,2").size());
    }

    @Test
    public void gateStopsAtTheCountCapOfThisVersion() {
        AdConfig.showAd = "2";
        AdConfig.ttSplashPosId = "887";
        AdConfig.showAdCount = "2";
        // Only successful shows count: true, false leaves the count at 1, under the cap of 2. One
        // more success reaches 2 and closes the gate.
        XxManager.showXxSuccessCount(activity, XxManager.TYPE_SPLASH, true);
        XxManager.showXxSuccessCount(activity, XxManager.TYPE_SPLASH, false);
        assertTrue(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
        XxManager.showXxSuccessCount(activity, XxManager.TYPE_SPLASH, true);
        assertFalse(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
        // The reward gate is unaffected by the splash count; it depends only on whether a reward
        // position id is set.
        assertTrue("the reward count is its own", XxManager.isShowXx(activity, XxManager.TYPE_REWARD) == !AdConfig.ttRewardPosId.isEmpty());
    }

    @Test
    public void gateWaitsForTheStartTimeOfItsType() {
        AdConfig.showAd = "2";
        AdConfig.ttSplashPosId = "887";
        AdConfig.ttRewardPosId = "888";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String past = f.format(new Date(System.currentTimeMillis() - 3600_000L));
        String future = f.format(new Date(System.currentTimeMillis() + 3600_000L));
        // The untyped entry holds a future time and blocks the splash, while the "4=" entry holds
        // a past time and lets the reward show.
        AdConfig.showAdDt = future + ",4=" + past;
        assertFalse(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
        assertTrue(XxManager.isShowXx(activity, XxManager.TYPE_REWARD));
        // An unparseable entry is passed over, and the later past time lets the splash show.
        AdConfig.showAdDt = "bad date," + past;
        assertTrue(XxManager.isShowXx(activity, XxManager.TYPE_SPLASH));
    }

    @Test
    public void cityFilterBlocksAMatchingLocationAndAnEmptyAnswer() throws Exception {
        // The stub answers every address starting with "127." with a location that contains 深圳.
        IpLocationServer server = new IpLocationServer(Collections.singletonMap("127.", "广东省深圳市"));
        // Port 0 lets the stub server pick a free port.
        int port = server.start(0);
        try {
            System.setProperty(IpUtil.URL_PROPERTY, "http://127.0.0.1:" + port + "/ip");
            AdConfig.adFilterCity = "北京,深圳";
            // A filter that names the looked-up city blocks the ads (false); one that does not,
            // allows them.
            assertEquals(Boolean.FALSE, filterAnswer());
            AdConfig.adFilterCity = "北京";
            assertEquals(Boolean.TRUE, filterAnswer());
            System.setProperty(IpUtil.URL_PROPERTY, "http://127.0.0.1:" + port + "/none");
            // A lookup with no location also blocks.
            assertEquals(Boolean.FALSE, filterAnswer());
        } finally {
            server.stop();
        }
    }

    private Boolean filterAnswer() throws InterruptedException {
        final List<Boolean> answer = new ArrayList<>();
        // The answer may arrive from a background request via the main looper. The loop polls up
        // to 100 times at 30 ms each, about 3 s, and idles the looper every round. null means no
        // answer came in time.
        XxManager.isFilterCityShowXx(answer::add);
        for (int i = 0; i < 100 && answer.isEmpty(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.isEmpty() ? null : answer.get(0);
    }

    @Test
    public void permissionPromptOnlyForMissingRequiredOnesWithinTheCap() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> answers = new ArrayList<>();
        // The two required permissions are granted; the location permissions are not.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        new PermissionHelper().requestPermissions(activity, true, answers::add);
        assertEquals("optional location permissions missing still pass", Boolean.TRUE, answers.get(0));

        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AdConfig.maxPermissionPrompts = 1;
        // A stored prompt count of 1 already equals the cap of 1, so the missing storage
        // permission yields false without a prompt.
        app.getSharedPreferences("jh_sdk_db", 0).edit().putInt("show_permission_count", 1).commit();
        new PermissionHelper().requestPermissions(activity, true, answers::add);
        assertEquals("cap reached: no prompt, answer false", Boolean.FALSE, answers.get(1));
    }

    /** A splash host that records the hand-over instead of running it. */
    public static class Host extends XxSplashActivity {
        int next;

        @Override
        protected void initContent() {
            setContentView(new android.widget.FrameLayout(this));
        }

        @Override
        public void onNextMethod() {
            next++;
        }
    }

    private Host splash(String posId) {
        // Granting these permissions lets the permission step pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The provider is listed twice, so the waterfall has two entries to try, and an empty city
        // filter skips the location lookup.
        AdConfig.showAd = "2,2";
        AdConfig.ttAppId = "5001";
        AdConfig.ttSplashPosId = posId;
        AdConfig.adFilterCity = "";
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.set_adContainer(new android.widget.FrameLayout(host));
        SplashParams params = new SplashParams();
        params.code = AdConfig.showAd;
        params.sourceId = AdConfig.ttAppId;
        params.extra = AdConfig.ttSplashPosId;
        // Index 0 starts the waterfall at the first listed provider.
        host._showSplashAd(params, 0);
        return host;
    }

    @Test
    public void waterfallMovesOnWhenEveryProviderFails() {
        Host host = splash("not-a-slot");
        shadowOf(Looper.getMainLooper()).idle();
        // Both entries fail on the bad slot, yet the host moves on only once and no ad view is
        // left in the container.
        assertEquals(1, host.next);
        assertEquals(0, host._adContainer.getChildCount());
    }

    @Test
    public void splashAdShowsThenHandsOverOnce() {
        Host host = splash("887");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host._adContainer.getChildCount());
        assertEquals(0, host.next);
        // Four seconds of looper time end the shown splash and hand over.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(1, host.next);
        // Pausing and resuming after the hand-over must not hand over again.
        host._ad_splash.pause();
        host._ad_splash.resume();
        assertEquals(1, host.next);
    }
}
