/*
 * Starts a Wi-Fi hotspot and, once it is up, starts WebService; the screen shows the web address
 * as text and as a QR code. initContent sets needsStart, and the next onResume makes one start
 * attempt. A missing permission or a disabled location service stops that attempt early, and
 * onPermissionHandled sets needsStart again so a later resume retries. ApEventListener turns
 * hotspot callbacks into view updates, either directly or through handler messages 1 and 2. onBack
 * stops the service and unregisters the listener before finishing.
 */
package com.fc.share.ui.activity.navigation;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.ap.ApListener;
import com.fc.share.ap.ApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.activity.GetPermissionsActivity;
import com.fc.share.ui.freeinvite.WebService;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;
import com.fc.share.util.PermissionUtils;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.QrCodeUtils;
import com.feiniaokc.fc.R;
import com.google.zxing.WriterException;

public class WebFreeActivity extends BaseActivity implements Handler.Callback, ActionHandler, PermissionUtils.PermissionListener {
    private ViewTitle viewTitle;
    private TextView nickView;
    private ImageView qrImage;

    private String ssid;
    private String apPassword;
    private ApEventListener apListener;

    /**
     * Hidden until a start fails; tapping it runs the permission checks and start again.
     */
    private LinearLayout restartLayout;

    /*安卓8.0以前*/
    private RelativeLayout ssidLayout;
    private TextView ssidView;
    /*安卓 8.0以后*/
    private LinearLayout apNamePwdLayout;
    private TextView apNameView, apPwdView;

    private Handler handler;
    private boolean needsStart;     //告知 onResume 是否需要启动热点

    /**
     * Kept in a field so that onApStarted can close it once the hotspot comes up.
     */
    private DialogController permissionDialog;

    @Override
    public void onBack() {
        final Intent intent = new Intent(this, WebService.class);
        // Stopping the service and removing the listener before finishing means no hotspot
        // callbacks reach this screen afterwards.
        stopService(intent);

        ApManager.getInstance().removeListener(apListener);

        ActivityNavigator.finishActivity(this);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_web_free);
        initViews();
        // Set after the views exist; onResume clears it and makes the first start attempt.
        needsStart = true;
    }

    private void initViews() {
        apListener = new ApEventListener();
        handler = new Handler(this);

        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.initTitleRes(this, R.string.free_invite_web);

        ssidLayout = (RelativeLayout) findViewById(R.id.ap);
        ssidView = (TextView) findViewById(R.id.ssid);

        apNamePwdLayout = (LinearLayout) findViewById(R.id.ap2);
        apNameView = (TextView) findViewById(R.id.apName);
        apPwdView = (TextView) findViewById(R.id.apPwd);


        nickView = (TextView) findViewById(R.id.nick);
        qrImage = (ImageView) findViewById(R.id.qrCode);
        restartLayout = (LinearLayout) findViewById(R.id.reStartAp);
        restartLayout.setVisibility(View.INVISIBLE);

        ssidView.setText("");

        nickView.setText(FileUtils.getWebAddress());
        showQrCode();

        restartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStartAp();
            }
        });

        // From Android O on, the name and password rows are shown; before that, only the single
        // SSID row is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ssidLayout.setVisibility(View.GONE);
            apNamePwdLayout.setVisibility(View.VISIBLE);
        } else {
            ssidLayout.setVisibility(View.VISIBLE);
            apNamePwdLayout.setVisibility(View.GONE);
        }
    }

    private void showQrCode() {
        try {
            // The QR code is 80dp wide, converted to pixels for this device.
            int qrSize = FileUtils.dp2px(getApplicationContext(), 80.0F);
            Bitmap bitmap = QrCodeUtils.createQrCode(FileUtils.getWebAddress(), qrSize);
            // A null bitmap or a WriterException leaves the image view as it was.
            if (bitmap != null) {
                qrImage.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public void requestStartAp() {
        checkPermissionsThenStart();
    }

    private void startAp() {
        if (ApManager.getInstance().isApEnabled()) {     //如果自己当前是 启用的
            ApManager.getInstance().setApEnabled(false);   //先关闭
        }
        startHotspot();
    }

    private void checkPermissionsThenStart() {
        // Below API 26 the code needs permission code 4, which is requested as WRITE_SETTINGS.
        // From 26 on it needs code 2 and the location service turned on. Each unmet check returns
        // without starting the hotspot.
        if (Build.VERSION.SDK_INT < 26 && !PermissionUtils.checkPermission(this, 4)) {
            PermissionUtils.requestPermissionWithTip(this, Manifest.permission.WRITE_SETTINGS, 4, true, this);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            if (!PermissionUtils.checkPermission(this, 2)) {
                PermissionUtils.requestPermission(this, 2);
                return;
            } else {
                if (!PermissionUtils.isLocationServiceEnabled(getApplicationContext())) {
                    PermissionUtils.showOpenLocationServiceDialog(this, getResources().getString(R.string.permissions_open_location_service_create));
                    return;
                }
            }
        }
        startAp();
    }

    private void startHotspot() {
        // The password comes from the "apPwd" preference, empty by default, and the SSID is the
        // user's nickname; a successful onApResult replaces both with the values it reports.
        apPassword = PrefsHelper.getInstance().getString("apPwd", "");
        ssid = AppConfig.userInfo.nick;
        Logger.debug("tag", "ssid=="+ssid);
        ApManager.getInstance().openAp(ssid, apPassword, apListener);
    }

    private void showAutoStartDialog() {
        permissionDialog = new DialogController(this);
        // The dialog cannot be cancelled. Left leaves the screen; right opens the system hotspot
        // settings and keeps the dialog open, so onApStarted can close it once the hotspot starts.
        permissionDialog.createDialog(4, new DialogCallback() {
            @Override
            public void onLeftClick() {
                permissionDialog.cancelDialog();
                WebFreeActivity.this.onBack();
            }

            @Override
            public void onRightClick() {
                FileUtils.openHotspotSettings(WebFreeActivity.this.getApplicationContext());
            }
        });
        permissionDialog.setContentText("安卓7.1或以上系统不支持自动启动热点，请您手动开启");
        permissionDialog.setLeftButtonText("取消");
        permissionDialog.setRightButtonText("去开启");
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    private void onApStarted() {
        restartLayout.setVisibility(View.INVISIBLE);
        // Reached both from a successful onApResult and from message 1.
        startWebService();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.cancelDialog();
        }
    }

    private void showApFailed() {
        restartLayout.setVisibility(View.VISIBLE);
        // Resets the labels so that no stale name or password stays on screen after a failure.
        ssidView.setText(com.sdk.ad.res.R.string.tt_download_finish);
        if (Build.VERSION.SDK_INT >= 26) {
            apNameView.setText("WI-FI：");
            apPwdView.setText("密码：");
        } else {
            ssidView.setText("");
        }
    }

    private class ApEventListener implements ApListener {
        @Override
        public void onApResult(final int state, final String ssid, final String pwd) {
            // State 0 means success. State 3 also opens GetPermissionsActivity before the failure
            // display, and any other value shows only the failure.
            if (state == 0) {
                WebFreeActivity.this.ssid = ssid;
                WebFreeActivity.this.apPassword = pwd;

                apNameView.setText("WI-FI：" + WebFreeActivity.this.ssid);
                apPwdView.setText("密码：" + WebFreeActivity.this.apPassword);

                onApStarted();
            } else {
                if (state == 3) {
                    ActivityNavigator.startActivity(WebFreeActivity.this, GetPermissionsActivity.class, null);
                }
                showApFailed();
            }
        }

        @Override
        public void onStateChanged(int state) {
            // Only states 2 and 4 lead anywhere; they become messages 1 and 2 for handleMessage on
            // the main thread.
            switch (state) {
                case 2:  //热点启动成功
                    handler.sendEmptyMessage(1);
                    break;
                case 4: //热点启动失败
                    handler.sendEmptyMessage(2);
                    break;
                case 0:
                case 1:
                default:
                    break;
            }
        }

        @Override
        public void onAutoStartUnsupported() {  //安卓7.1 以及以上系统,  不支持自动打开热点
            // Posted to the handler so that the dialog is built on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showAutoStartDialog();
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // On success the single SSID row shows the nickname used as the SSID.
            ssidView.setText(AppConfig.userInfo.nick);
            onApStarted();
        } else if (msg.what == 2) {
            showApFailed();
        }
        return false;
    }

    public void startWebService() {
        final Intent intent = new Intent(this, WebService.class);
        startService(intent);
    }

    @Override
    public void onPermissionHandled() {
        // Makes the next onResume, such as after returning from a permission screen, run the
        // checks and start again.
        needsStart = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // REQUEST_CODE is the only request code handled. A grant starts the hotspot directly, without the
        // location service check in checkPermissionsThenStart.
        PermissionUtils.onLocationResult(requestCode, grantResults, this::startAp,
                () -> PermissionUtils.showPermissionDeniedTip(this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        2,
                        true, this
                ));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsStart) {
            // Cleared before the request so that each setting of the flag yields only one start
            // attempt.
            needsStart = false;
            requestStartAp();
        }
    }
}
