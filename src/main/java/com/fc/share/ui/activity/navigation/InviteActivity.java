/*
 * Runs the invite screen, which shares the app through QQ, Qzone, a WeChat chat, the WeChat
 * timeline, or by sending the installed APK over Bluetooth, and also opens WebFreeActivity. Taps
 * go through onClick to shareTo, which stores the share id and numeric type in static fields and
 * then calls the matching SDK, or starts a LoadDialog when no share config is loaded. A QQ or
 * Qzone success, or event 101 from the EventBus, ends in reportShareSuccess, which posts those
 * static fields to the server. Bluetooth runs prompt dialog, then enable request, then send, and
 * onActivityResult joins the enable step and the QQ results back in.
 */
package com.fc.share.ui.activity.navigation;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.net.NetworkUtils;
import com.lib.http.Encryptor;
import com.lib.http.HttpClient;
import com.app.event.EventBus;
import com.app.event.EventListener;
import com.vendor.sdk.res.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActionCallback;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.LoadDialog;
import com.fc.share.util.Logger;
import com.fc.share.util.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener, EventListener, ActionHandler {

    /**
     * Receives QQ and Qzone share results; platform holds the value passed in by the caller, 1
     * from shareToQQ and 2 from shareToQzone.
     */
    class ShareListener implements IUiListener {
        public int platform;

        public ShareListener(int platform) {
            this.platform = platform;
        }

        public void onCancel() {
            ToastUtil.getInstance().show("\u5206\u4eab\u53d6\u6d88", 0);
        }

        public void onComplete(Object response) {
            Logger.debug("tag", "share arg0==" + response);
            if (response != null) {
                // The response is cast to JSONObject, and optInt gives 0 when ret is absent, so a
                // response without ret also counts as success and is reported.
                if (((JSONObject) response).optInt("ret") == 0) {
                    ToastUtil.getInstance().show("\u5206\u4eab\u6210\u529f", 0);
                    reportShareSuccess();
                } else {
                    ToastUtil.getInstance().show("\u5206\u4eab\u5931\u8d25", 0);
                }
            }
        }

        public void onError(UiError uiError) {
            ToastUtil.getInstance().show("\u5206\u4eab\u5931\u8d25", 0);
        }
    }

    /**
     * Static, so reportShareSuccess can still send them when it is triggered later through
     * onEvent; they keep the values of the last shareTo call, even across instances of this
     * screen.
     */
    public static int shareId;
    public static int shareType;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout wechatLayout;
    private LinearLayout pyqLayout;
    private Tencent tencent;
    private IWXAPI wxApi;
    private RelativeLayout webLayout;
    private RelativeLayout bluetoothLayout;
    private TextView tipsText;
    private ImageView qrCodeView;
    private ViewTitle titleBar;
    /**
     * Set only in onActivityResult after this screen's enable request succeeds; read by onBack to
     * decide whether to switch Bluetooth off.
     */
    private boolean bluetoothOpened;
    private ShareListener shareListener;

    /**
     * Type 3 sends to a WeChat chat and any other value to the timeline, and type picks the URL,
     * title and scene together. The thumbnail is the cached share icon, or a bundled resource when
     * the file does not decode, scaled to 150 by 150 before conversion to bytes. Any exception
     * while building or sending shows a toast instead of propagating.
     */
    private void shareWeixin(int type) {
        try {
            wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
            String iconPath = FileUtils.getCacheDir() + "/" + FileUtils.getCacheFileName(AppConfig.config.share.Icon);
            Bitmap bitmap = FileUtils.decodeBitmap(iconPath, 0, 0);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.id.tt_comment_close);
            }
            WXWebpageObject webpage = new WXWebpageObject();
            String url = type == 3 ? AppConfig.config.share.UrlWeixinHY : AppConfig.config.share.UrlWeixinPYQ;
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = type == 3 ? AppConfig.config.share.Title : AppConfig.config.share.Content;
            msg.description = AppConfig.config.share.Content;
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            msg.thumbData =  FileUtils.bitmapToBytes(thumb, true);
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Appending the current time in milliseconds gives each request its own transaction
            // string.
            req.transaction = "webPage" + System.currentTimeMillis();
            req.message = msg;
            req.scene = type == 3 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
        } catch (Exception e) {
            ToastUtil.getInstance().show("\u5206\u4eab\u5f02\u5e38", 0);
        }
    }

    /**
     * Registers with the EventBus first, matching the unregister calls in onBack and onDestroy,
     * and stores the installed APK path that shareViaBluetooth later sends. In night mode the QR
     * image gets a different background resource.
     */
    private void initViews() {
        EventBus.getInstance().register(this);
        AppConfig.apkPath = getApplicationInfo().sourceDir;
        titleBar = (ViewTitle) findViewById(com.feiniaokc.fc.R.id.viewTitle);
        titleBar.initTitleRes(this, com.feiniaokc.fc.R.string.main_navigation_invite);
        webLayout = (RelativeLayout) findViewById(com.feiniaokc.fc.R.id.web);
        bluetoothLayout = (RelativeLayout) findViewById(com.feiniaokc.fc.R.id.blooth);
        tipsText = (TextView) findViewById(com.feiniaokc.fc.R.id.tips);
        qrCodeView = (ImageView) findViewById(com.feiniaokc.fc.R.id.qrCode);
        webLayout.setOnClickListener(this);
        bluetoothLayout.setOnClickListener(this);

        qqLayout = (LinearLayout) findViewById(com.feiniaokc.fc.R.id.qq);
        qzoneLayout = (LinearLayout) findViewById(com.feiniaokc.fc.R.id.qzone);
        wechatLayout = (LinearLayout) findViewById(com.feiniaokc.fc.R.id.wechat);
        pyqLayout = (LinearLayout) findViewById(com.feiniaokc.fc.R.id.pyq);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        pyqLayout.setOnClickListener(this);

        if (FileUtils.isNightMode(getApplicationContext())) {
            qrCodeView.setBackgroundResource(R.id.top);
        }
    }

    /**
     * Checks only that the device has an adapter; the dialog's right button continues to
     * ensureBluetoothEnabled, while the left and single buttons just close it.
     */
    private void shareBluetooth() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            final DialogController dialogController = new DialogController(this);
            dialogController.createDialog(1, new DialogCallback(){
                @Override
                public void onLeftClick() {
                    dialogController.cancelDialog();
                }

                @Override
                public void onRightClick() {
                    dialogController.cancelDialog();
                    ensureBluetoothEnabled();
                }

                @Override
                public void onSingleClick() {
                    dialogController.cancelDialog();
                }
            });
            dialogController.showBluetoothPrompt();
            dialogController.show();
        } else {
            ToastUtil.getInstance().show("\u8be5\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259", 0);
        }
    }

    /**
     * When Bluetooth is off, asks the system to enable it with request code 100 and leaves the
     * send to onActivityResult. When it is already on, sends at once and bluetoothOpened stays as
     * it was, so onBack leaves the adapter on.
     */
    private void ensureBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,100);
        } else {
            shareViaBluetooth();
        }
    }

    /**
     * Builds a SEND intent carrying the APK, lists the activities that accept it, and keeps those
     * whose process name contains bluetooth, keyed by process name so a later match with the same
     * name replaces an earlier one. Preference goes to com.android.bluetooth, then
     * com.mediatek.bluetooth, then whichever entry the map yields first. An exception during
     * lookup leaves the map empty or partly filled, and an empty map returns without sending.
     */
    private void shareViaBluetooth() {
        Intent intent = null;
        Map<String, ActivityInfo> bluetoothMap = new HashMap();
        try {
            intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            File apkFile = new File(AppConfig.apkPath);
            Uri apkUri = FileUtils.getFileUri(intent,getApplication(),apkFile);
            intent.putExtra("android.intent.extra.STREAM", apkUri);
            // The wildcard type keeps the query broad; the process-name filter below narrows it to
            // Bluetooth handlers.
            intent.setType("*/*");
            List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
            bluetoothMap = new HashMap();
            for (ResolveInfo resolveInfo : resolveInfoList) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                String processName = activityInfo.applicationInfo.processName;
                if (processName.contains("bluetooth")) {
                    bluetoothMap.put(processName, activityInfo);
                }
            }
        } catch (Exception e) {
        }
        if (bluetoothMap.size() == 0) {
            return;
        }
        ActivityInfo info = bluetoothMap.get("com.android.bluetooth");
        if (info == null) {
            info = bluetoothMap.get("com.mediatek.bluetooth");
        }
        if (info == null) {
            for (ActivityInfo activityInfo : bluetoothMap.values()) {
                info = activityInfo;
                break;
            }
        }
        if (info != null) {
            ComponentName comp = new ComponentName(info.packageName, info.name);
            // Setting the component sends straight to the chosen Bluetooth activity, with no
            // chooser.
            intent.setComponent(comp);
            startActivity(intent);
        }
    }

    /**
     * Replaces shareListener on each call so onActivityResult forwards results to the latest
     * share. The Tencent instance is created once and shared with shareToQzone. All text and URLs
     * come from AppConfig.config.share, which shareTo has checked for null.
     */
    private void shareToQQ() {
        this.shareListener = new ShareListener(1);
        if (this.tencent == null) {
            this.tencent = Tencent.createInstance("TENCENT_APP_ID", getApplicationContext());
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", AppConfig.config.share.Title);
        params.putString("summary", AppConfig.config.share.Content);
        params.putString("targetUrl", AppConfig.config.share.UrlQQHy);
        params.putString("imageUrl", AppConfig.config.share.Icon);
        params.putString("appName", "\u793a\u4f8b\u5e94\u7528");
        this.tencent.shareToQQ(this, params, this.shareListener);
    }

    /**
     * Same listener and instance handling as shareToQQ, but Qzone gets its own target URL and
     * takes the icon as a one-element list.
     */
    private void shareToQzone() {
        this.shareListener = new ShareListener(2);
        if (this.tencent == null) {
            this.tencent = Tencent.createInstance("TENCENT_APP_ID", getApplicationContext());
        }
        Bundle params = new Bundle();
        params.putString("title", AppConfig.config.share.Title);
        params.putString("summary", AppConfig.config.share.Content);
        params.putString("targetUrl", AppConfig.config.share.UrlQQZone);
        ArrayList<String> imageUrls = new ArrayList();
        imageUrls.add(AppConfig.config.share.Icon);
        params.putStringArrayList("imageUrl", imageUrls);
        this.tencent.shareToQzone(this, params, this.shareListener);
    }

    @Override
    public void onBack() {
        // Undoes the EventBus registration made in initViews. Bluetooth is disabled only if this
        // screen switched it on for a Bluetooth send and the adapter is still on.
        EventBus.getInstance().unregister(this);
        if (bluetoothOpened) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
        }
        ActivityNavigator.finishActivity(this);
    }

    /**
     * Type 1 is QQ, 2 Qzone, 3 WeChat chat and 4 WeChat timeline; any other value is still stored
     * in shareType but shares nothing. Without config, a LoadDialog starts when the network is up
     * and a toast appears if it fails, while offline shows the same toast at once.
     */
    public void shareTo(int type) {
        if (AppConfig.config != null && AppConfig.config.share != null) {
            // Stored before sharing so a later success report carries the id and type of this
            // share.
            shareId = AppConfig.config.share.IDShare;
            shareType = type;
            switch (shareType) {
                case 1:
                    shareToQQ();
                    break;
                case 2:
                    shareToQzone();
                    break;
                case 3:
                    shareWeixin(3);
                    break;
                case 4:
                    shareWeixin(4);
                    break;
            }
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            new LoadDialog(this, 3).start(100, new ActionCallback() {
                @Override
                public void onFailed() {
                    ToastUtil.getInstance().show(com.feiniaokc.fc.R.string.no_network_share, 0);
                }
            });
        } else {
            ToastUtil.getInstance().show(com.feiniaokc.fc.R.string.no_network_share, 0);
        }
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            // Event 101 triggers the server report; no other event does anything.
            case 101:
                reportShareSuccess();
            default:
        }

    }

    @Override
    protected void initContentView() {
        setContentView(com.feiniaokc.fc.R.layout.aty_invite);
        initViews();
    }

    /**
     * In offline mode only starts a LoadDialog and posts nothing. Otherwise posts shareId,
     * shareType, user id and token, encrypted, and stays silent on network failure, on a non-200
     * status, on result 1 or on a parse error; any other result shows errmsg through
     * runOnUiThread, since the toast comes from the HTTP callback.
     */
    public void reportShareSuccess() {
        if (FileUtils.isOfflineMode()) {
            new LoadDialog(this, 3).start(100, new ActionCallback() {
                @Override
                public void onFailed() {
                }
            });
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("shareId", "" + shareId);
        params.put("shareType", "" + shareType);
        params.put("IDUser", AppConfig.userId);
        params.put("token", AppConfig.token);
        HttpClient.getInstance().post(this, "https://api.example/api/app/v1/share_succ", Encryptor.encrypt(params,"ENCRYPTION_KEY"), new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Logger.debug("tag", json.toString());
                        if (json.optInt("result") == 1) {
                            return;
                        }
                        final String errorMessage = json.optString("errmsg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getInstance().show(errorMessage, 0);
                            }
                        });
                    } catch (Exception e) {
                    }
                } else {
                    // A 200 response is consumed by reading its body; any other status is closed
                    // unread.
                    response.close();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the enable request from ensureBluetoothEnabled, and -1 equals RESULT_OK; a
        // refusal does nothing. Any other request code goes to the QQ SDK with the listener of the
        // last QQ or Qzone share, if there was one.
        if (requestCode == 100) {
            if (resultCode == -1) {
                // This screen switched Bluetooth on, so onBack switches it off again.
                bluetoothOpened = true;
                shareViaBluetooth();
            }
        } else if (this.shareListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this.shareListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Each tapped view maps to one action; the four share views pass types 1 to 4 to shareTo.
        if (v.getId() == com.feiniaokc.fc.R.id.web) {
            ActivityNavigator.startActivity(this, WebFreeActivity.class, null);
        } else if (v.getId() == com.feiniaokc.fc.R.id.blooth) {
            shareBluetooth();
        } else if (v.getId() == com.feiniaokc.fc.R.id.qq) {
            shareTo(1);
        } else if (v.getId() == com.feiniaokc.fc.R.id.qzone) {
            shareTo(2);
        } else if (v.getId() == com.feiniaokc.fc.R.id.wechat) {
            shareTo(3);
        } else if (v.getId() == com.feiniaokc.fc.R.id.pyq) {
            shareTo(4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Also reached when the screen is destroyed without onBack, e.g. on rotation.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent to onBack so the unregister and Bluetooth cleanup run before
        // finishing; other keys keep default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        onBack();
        return true;
    }
}
