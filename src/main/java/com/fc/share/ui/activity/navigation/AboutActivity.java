/*
 * Shows the app label from the application info and the installed version name in the version
 * string. The back key and the title's back action both close the screen through
 * ActivityNavigator.
 */
package com.fc.share.ui.activity.navigation;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends BaseActivity implements ActionHandler {

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_about);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.main_navigation_about);
        ((TextView) findViewById(R.id.appName)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        // Stays empty when the lookup throws, so the version line is still shown with a blank
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public void onBack() {
        // Called by the back key below and by the title's back action.
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so closing always goes through onBack instead of the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
