/*
 * Home screen activity. initContent inflates the layout, hands this activity to both views and
 * wires the drawer. The public click handlers are the entry points for the screen's actions, and
 * onResume and the account result refresh what the views show.
 */
package com.fc.share.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fc.share.ui.activity.transfermoment.TransferDoorActivity;
import com.fc.share.ui.view.ViewMainContent;
import com.fc.share.ui.view.ViewMainNavigation;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;
import com.jalrazo.bbb.dm.DHomeActivity;

/**
 * Home screen: the body (ViewMainContent) and the navigation drawer (ViewMainNavigation), which
 * the head opens and closes. AppConfig.userInfo must be set before this activity is created,
 * since both views read it when they are inflated.
 */
public class MainActivity extends DHomeActivity {

    private ViewMainContent content;
    private ViewMainNavigation navigation;
    private View drawer;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_main);
        content = (ViewMainContent) findViewById(R.id.mainContent);
        navigation = (ViewMainNavigation) findViewById(R.id.mainNavigation);
        drawer = findViewById(R.id.drawer);
        // Both views get the activity only after all three views have been found.
        content.setData(this);
        navigation.setData(this);
        // A tap on the shade beside the navigation panel closes the drawer.
        drawer.setOnClickListener(v -> onHeadClick());
    }

    /**
     * Toggles between VISIBLE and GONE, so the same call both opens and closes the drawer.
     */
    public void onHeadClick() {
        drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void onConnectIosClick() {
        content.checkMobileNetThenConnect();
    }

    /**
     * Receive button, reached after the permission check: the transfer screen in receive mode
     * (type 9) opens the hotspot and waits on its radar for a sender.
     */
    public void onReceiveClick() {
        Bundle b = new Bundle();
        b.putInt("type", 9);
        ActivityNavigator.startActivity(this, TransferDoorActivity.class, b);
    }

    @Override
    protected void onResume() {
        // Stats, head and navigation are refreshed on every return to this screen, so changes made
        // in other screens show without recreating the activity.
        super.onResume();
        content.refreshTransferStats();
        content.refreshHead();
        navigation.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AccountActivity is started under request code 2; head and nick may have changed there.
        if (requestCode == 2) {
            content.refreshHead();
            navigation.refresh();
        }
    }
}
