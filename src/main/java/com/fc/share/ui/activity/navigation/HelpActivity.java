/*
 * Static help page with the shared title. The back key and the title's back action both close it
 * through ActivityNavigator.
 */
package com.fc.share.ui.activity.navigation;

import android.view.KeyEvent;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

/**
 * Help screen: common questions and their answers.
 */
public class HelpActivity extends BaseActivity implements ActionHandler {

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_help);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.main_navigation_help);
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so closing goes through onBack like the title's back action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
