/*
 * Drives the whole main screen in one Robolectric test: it logs in, builds MainActivity, then
 * clicks each home tile and drawer entry and checks the component and extras of the intent each
 * click starts. The helper opens handles entries that need only the target class checked. For web
 * share, iOS connect and receive, the test also builds the started screen and feeds it a
 * permission result by hand. The order of steps matters: location is refused on the first
 * web-share visit and granted on the receive screen, and that grant is what lets the last
 * web-share visit show the hotspot name straight away.
 */
package com.fc.share.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fc.share.ap.ApManager;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.box.BoxPwdSetActivity;
import com.fc.share.ui.activity.choicefile.ChoiceFileActivity;
import com.fc.share.ui.activity.connect.ConnectIosFriend;
import com.fc.share.ui.activity.login.LoginStartTest;
import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.activity.navigation.AboutActivity;
import com.fc.share.ui.activity.navigation.AccountActivity;
import com.fc.share.ui.activity.navigation.HelpActivity;
import com.fc.share.ui.activity.navigation.InviteActivity;
import com.fc.share.ui.activity.navigation.MsgActivity;
import com.fc.share.ui.activity.navigation.SetActivity;
import com.fc.share.ui.activity.transferrecord.TransferRecordActivity;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.feiniaokc.fc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen reached from the launcher; each tile and drawer item opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Clicks the view and checks that the next intent recorded by the activity's shadow names the
     * target class. It assumes the click starts exactly one activity: getNextStartedActivity
     * consumes one intent per call, and a null result would fail on getComponent.
     */
    private static void opens(MainActivity main, int id, Class<?> target) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tilesAndDrawerReachTheirScreens() throws Exception {
        // The intent comes from the login flow in LoginStartTest, with a callback that adds
        // nothing. The nick check below relies on that login having filled AppConfig.userInfo.
        Intent intent = LoginStartTest.startToMain(login -> { });
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View drawerPanel = main.findViewById(R.id.mainNavigation);
        assertEquals(AppConfig.userInfo.nick, ((TextView) drawerPanel.findViewById(R.id.name)).getText().toString());

        // Tile order fixes the type extra: a click on tiles[i] must send i + 1, so file is 1, app
        // 2, pic 3, music 4 and video 5. ReceivedFilesTest opens RecvFileActivity with the same
        // numbers.
        int[] tiles = {R.id.ll_file, R.id.ll_app, R.id.ll_pic, R.id.ll_music, R.id.ll_video};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(RecvFileActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i + 1, next.getIntExtra("type", 0));
        }
        main.findViewById(R.id.send).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(ChoiceFileActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("main", send.getStringExtra("from"));
        opens(main, R.id.record, TransferRecordActivity.class);

        View drawer = main.findViewById(R.id.drawer);
        // The drawer's starting visibility is taken as found rather than assumed, so the check
        // only needs the head click to change it.
        int closed = drawer.getVisibility();
        main.findViewById(R.id.headLL).performClick();
        assertTrue(drawer.getVisibility() != closed);
        opens(main, R.id.main_msg, MsgActivity.class);
        opens(main, R.id.main_box, BoxPwdSetActivity.class);
        opens(main, R.id.userLL, AccountActivity.class);
        opens(main, R.id.main_invite, InviteActivity.class);
        opens(main, R.id.main_help, HelpActivity.class);
        opens(main, R.id.main_set, SetActivity.class);
        opens(main, R.id.main_about, AboutActivity.class);
        // Web share without location asks for it; refused, the hotspot's failure shows.
        main.findViewById(R.id.main_webshare).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebShareActivity.class.getName(), web.getComponent().getClassName());
        ActivityController<WebShareActivity> webScreen = Robolectric.buildActivity(WebShareActivity.class, web).setup();
        ShadowActivity.PermissionsRequest location = shadowOf(webScreen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, location.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. Robolectric only records the request, so the
        // result has to be delivered by hand.
        webScreen.get().onRequestPermissionsResult(location.requestCode, location.requestedPermissions, new int[]{-1});
        // After the refusal, the apName label must show the tt_download_finish string.
        assertEquals(main.getString(R.string.tt_download_finish),
                ((TextView) webScreen.get().findViewById(R.id.apName)).getText().toString());
        webScreen.get().onBack();
        webScreen.pause().stop().destroy();
        main.findViewById(R.id.main_update).performClick();
        // Runs what the update click posted to the main looper, so the toast exists before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.connecteIos).performClick();
        // Mobile data is on: the prompt's right button connects all the same.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        Intent ios = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectIosFriend.class.getName(), ios.getComponent().getClassName());
        ActivityController<ConnectIosFriend> iosScreen = Robolectric.buildActivity(ConnectIosFriend.class, ios).setup();
        // The iOS screen is only checked for asking for location; no result is fed back to it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(iosScreen.get()).getLastRequestedPermission().requestedPermissions[0]);
        iosScreen.pause().stop().destroy();
        main.findViewById(R.id.receive).performClick();
        Intent receive = shadowOf(main).getNextStartedActivity();
        assertEquals(TransferDoorActivity.class.getName(), receive.getComponent().getClassName());
        // The receive button sends type 9, outside the 1 to 5 range used by the tiles.
        assertEquals(9, receive.getIntExtra("type", 0));
        // Receiving asks for location before the hotspot opens.
        ActivityController<TransferDoorActivity> doorScreen = Robolectric.buildActivity(TransferDoorActivity.class, receive).setup();
        TransferDoorActivity door = doorScreen.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(door).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The grant is set on the application before the result is delivered, so later permission
        // checks also see it as held; the final web-share visit depends on this.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED. Idling afterwards lets posted hotspot work run
        // before the ApManager singleton is asked.
        door.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ApManager.getInstance().isApEnabled());
        doorScreen.pause().stop().destroy();
        // The aty entry leads to InviteActivity, the same target as main_invite.
        opens(main, R.id.aty, InviteActivity.class);

        // With location granted (the grant above), web share shows the hotspot's name at once.
        main.findViewById(R.id.main_webshare).performClick();
        // No permission result is fed here. Because the grant is already held, idling is enough
        // before apName reads "WI-FI：" followed by the nick.
        webScreen = Robolectric.buildActivity(WebShareActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("WI-FI：" + AppConfig.userInfo.nick,
                ((TextView) webScreen.get().findViewById(R.id.apName)).getText().toString());
        webScreen.get().onBack();
    }
}
