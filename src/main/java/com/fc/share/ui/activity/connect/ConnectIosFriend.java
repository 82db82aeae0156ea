package com.fc.share.ui.activity.connect;

import android.view.KeyEvent;
import android.widget.TextView;

import com.fc.share.ap.ApListener;
import com.fc.share.ap.ApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.activity.webtransfer.WebRecvServer;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.PermissionUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;

/**
 * 连接苹果手机: 打开热点并启动网页传文件的服务(WebRecvServer)，显示热点名、密码和网页地址;
 * 苹果手机用浏览器发来的文件与网页传文件收到的一样显示
 */
public class ConnectIosFriend extends BaseActivity implements ActionHandler, ApListener {

    private TextView apNameView;
    private TextView apPwdView;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_connect_ios);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.connect_ios_title);
        apNameView = (TextView) findViewById(R.id.apName);
        apPwdView = (TextView) findViewById(R.id.apPwd);
        ((TextView) findViewById(R.id.webAddress)).setText(WebShareActivity.startServer());
        // The hotspot needs fine location; without it the user is asked first, as WebFreeActivity does.
        PermissionUtils.openApWithLocation(this, this::openAp);
    }

    private void openAp() {
        ApManager.getInstance().openAp(AppConfig.userInfo.nick, PrefsHelper.getInstance().getString("apPwd", ""), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onLocationResult(requestCode, grantResults, this::openAp,
                () -> apNameView.setText(R.string.transfer_connect_failed));
    }

    @Override
    public void onApResult(int code, String ssid, String pwd) {
        if (code == 0) {
            apNameView.setText("WI-FI：" + ssid);
            apPwdView.setText("密码：" + pwd);
        } else {
            if (code == 3) {
                ActivityNavigator.startActivity(this, GetPermissionsActivity.class, null);
            }
            apNameView.setText(R.string.transfer_connect_failed);
        }
    }

    @Override
    public void onBack() {
        WebRecvServer.getInstance().stop();
        ApManager.getInstance().removeListener(this);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
