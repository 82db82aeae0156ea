/*
 * Closes a box screen on the back key, on the back action, or on event 108, and always unregisters
 * it from the EventBus before finishing it. When a box screen stops and the app is no longer in
 * the foreground, that screen closes itself and posts event 108, so every other registered box
 * screen closes too.
 */
package com.fc.share.ui.activity.box;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.util.ActivityNavigator;

/**
 * A box screen that closes on back, and closes every other box screen (event 108) when the app
 * leaves the foreground. Subclasses register on the EventBus when they open.
 */
public abstract class BoxScreenActivity extends BaseActivity implements EventListener, ActionHandler {

    protected void close() {
        EventBus.getInstance().unregister(this);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onBack() {
        close();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!TransferMomentUtil.isAppForeground(getApplicationContext(), getPackageName())) {
            close();
            // Posted after close(), so this screen is already unregistered and only the other box
            // screens react to the event.
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

    @Override
    public void onEvent(int event, int arg1, int arg2, Object obj) {
        if (108 == event) {
            close();
        }
    }
}
