/*
 * Starts the WebRecvServer and shows the address to open in a browser. Once location permission is
 * in hand, it opens the hotspot and shows its name and password, or a failure text. The recv
 * button opens the list of received files. Back stops the server and finishes. startSharing is
 * protected so a screen with its own layout can pass its own address view and failure text.
 */
package com.fc.share.ui.activity.webtransfer;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fc.share.ap.ApListener;
import com.fc.share.ap.ApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PermissionUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

/**
 * Web share: opens the hotspot and serves an upload page, so a device with only a browser can
 * send files here; they show in WebTransferRecvActivity. Connect iPhone (ConnectIosFriend) is
 * this screen with a layout of its own.
 */
public class WebShareActivity extends BaseActivity implements ActionHandler, ApListener {
    private TextView apNameView, apPwdView;
    /** Shown in place of the hotspot name when the hotspot can't be opened. */
    private int apFailedText;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_web_share);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitle(this, getString(R.string.files_web_share_title));
        findViewById(R.id.recv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startActivity(WebShareActivity.this, WebTransferRecvActivity.class, null);
            }
        });
        startSharing(R.id.address, R.string.tt_download_finish);
    }

    /**
     * Starts the upload server, shows its address in the view addressId, and opens the hotspot;
     * failedText shows in place of the hotspot name when it can't be opened.
     */
    protected void startSharing(int addressId, int failedText) {
        // Stored because both a denied permission and a failed onApResult show it later.
        apFailedText = failedText;
        apNameView = (TextView) findViewById(R.id.apName);
        apPwdView = (TextView) findViewById(R.id.apPwd);
        ((TextView) findViewById(addressId)).setText(startServer());
        // The hotspot needs fine location; without it the user is asked first, as WebFreeActivity does.
        PermissionUtils.openApWithLocation(this, this::openAp);
    }

    private void openAp() {
        // Passes the user's nickname and the stored apPwd preference, which is empty if never set;
        // the outcome arrives in onApResult.
        ApManager.getInstance().openAp(AppConfig.userInfo.nick, PrefsHelper.getInstance().getString("apPwd", ""), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionUtils with two actions: open the hotspot, or show the
        // failure text in the name view.
        PermissionUtils.onLocationResult(requestCode, grantResults, this::openAp,
                () -> apNameView.setText(apFailedText));
    }

    @Override
    public void onApResult(int state, String ssid, String pwd) {
        // State 0 shows the SSID and password reported back. Any other state shows the failure
        // text, and state 3 first opens the permissions screen.
        if (state == 0) {
            apNameView.setText("WI-FI：" + ssid);
            apPwdView.setText("密码：" + pwd);
        } else {
            if (state == 3) {
                ActivityNavigator.startActivity(this, GetPermissionsActivity.class, null);
            }
            apNameView.setText(apFailedText);
        }
    }

    @Override
    public void onBack() {
        ApManager.getInstance().removeListener(this);
        // Closes only the listening socket; uploads already under way keep running on their own
        // threads.
        WebRecvServer.getInstance().stop();
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed to onBack, so leaving by back always stops the
        // server.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Starts the upload server on the web share's port; returns the address a browser opens. */
    public static String startServer() {
        // The port comes from the webSharePort preference, 8090 by default. If the server already
        // runs, start ignores it and returns the running port.
        int port = WebRecvServer.getInstance().start(Integer.parseInt(PrefsHelper.getInstance().getString("webSharePort", "8090")));
        return "http://" + Uri.parse(FileUtils.getWebAddress()).getHost() + ":" + port;
    }
}
