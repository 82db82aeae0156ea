/*
 * Startup screen that prepares app state before opening the main screen. onCreate marks ready and
 * schedules onResume1 through UTUtil; onResume1 chains onResume2, which requests permissions. Both
 * aaa and the 500 ms delayed onResult call markReady and startLoading. startLoading registers a
 * battery receiver and, after 100 ms, runs checkEmulator on a timer thread and posts message 1.
 * handleMessage then reads screen info, sets the storage path, unregisters the receiver and shows
 * the loading dialog. When the dialog completes, onReadyToContinue builds clientInfo and version
 * info in AppConfig and calls insertXx. bbb saves clientInfo and moves to MainActivity.
 */
package com.fc.share.ui.activity.login;

import aaa.aaa.bbb.Utils;
import aaa.aaa.bbb.ut.UTUtil;
import aaa.aaa.bbb.xy.XyUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalrazo.bbb.dm.DInsertSplashActivity;
import com.fc.share.permission.ProtocolDialog;
import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelClientInfo;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.model.StorageInfo;
import com.fc.share.util.ActionCallback;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.DeviceUtil;
import com.fc.share.util.FileUtils;
import com.fc.share.util.LoadDialog;
import com.fc.share.util.Logger;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.TimeUtil;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends DInsertSplashActivity implements Handler.Callback, ProtocolDialog.ResultCallback {
    /**
     * Created with the activity on the main thread, so message 1 sent from the timer thread is
     * handled on the main thread.
     */
    private Handler handler = new Handler(this);
    private ImageView background = null;
    private LoadDialog startupDialog;
    private boolean ready;
    /**
     * Tracks registration so no call unregisters a receiver that is not registered, which Android
     * rejects with IllegalArgumentException.
     */
    private boolean receiverRegistered;
    /**
     * Stays -1 until the first battery broadcast arrives and is passed to the dialog as it stands.
     */
    private int batteryLevel = -1;
    private boolean isEmulator;

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_login);

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1: {
            AppConfig.launchPending = false;
            FileUtils.initScreenInfo(this);
            // Needs background, found in startLoading, to be laid out; its height is subtracted
            // from the screen height to get the content area.
            AppConfig.contentHeight = AppConfig.screenHeight-background.getHeight();
            //初始化文件保存路径
            initStoragePath();
            // 模拟器检测结果在此被忽略
            isEmulator = false;
            if(isEmulator) {
                showExitDialog();
            }else {
                // The receiver is unregistered here so batteryLevel stops changing once it is
                // handed to the dialog. It is skipped if the receiver was never registered or the
                // activity is finishing; onDestroy then unregisters it.
                if(receiverRegistered&&!isFinishing()) {
                    unregisterReceiver(batteryReceiver);
                    receiverRegistered = false;
                }
                startupDialog = new LoadDialog(this,1);
                startupDialog.start(batteryLevel, new ActionCallback() {//展示进度条，完成后继续启动

                    @Override
                    public void onComplete() {
                        // False means initClientInfo sets no nick or head change flags.
                        onReadyToContinue(false);
                    }
                });
            }
            
        }
        break;
        }
        return false;
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int voltage = intent.getIntExtra("voltage", 0);//获取电池电压

                int temperature = intent.getIntExtra("temperature", 0);//获取电池温度
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);

                // Converts the raw level to a percentage, for example level 45 on scale 50 gives
                // 90; the scale defaults to 100 when the extra is missing.
                batteryLevel = level * 100 / scale;

                Logger.debug("tag", "BatteryV===" + voltage + ",BatteryT==" + temperature);

                // Only ever sets the flag to true; handleMessage overwrites it later.
                if (voltage == 0 && temperature < 5) {
                    isEmulator = true;//模拟器
                }
            }
        }
    };

    /**
     * 检测模拟器安装
     */
    public void checkEmulator() {
        // Runs on the timer thread, and like the receiver it can only set isEmulator to true.
        if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")) {
            isEmulator = true;
        }
        if (!FileUtils.isAppInstalled(getApplicationContext(), "com.android.phone")) {//没有电话程序视为模拟器
            isEmulator = true;
        }
    }

    /**
     * 弹出退出确认框
     */
    private void showExitDialog(){
        DialogController controller = new DialogController(LoginActivity.this);
        // Confirm and cancel act the same way: each unregisters the receiver, finishes all
        // activities and ends the process.
        controller.createDialog(2, new DialogCallback() {

            @Override
            public void onConfirm() {
                unregisterReceiver(batteryReceiver);
                ActivityNavigator.finishAll(LoginActivity.this);
                Process.killProcess(Process.myPid());
            }

            @Override
            public void onCancel() {
                super.onCancel();
                unregisterReceiver(batteryReceiver);
                ActivityNavigator.finishAll(LoginActivity.this);
                Process.killProcess(Process.myPid());
            }
        });
        controller.showMobileDataWarning();
        controller.show();
    }

    @Override
    public void onResult(boolean result) {
        // After a 500 ms delay this follows the same path as aaa, whatever the result value is.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                markReady();
                startLoading();
            }
        }, 500);
    }

    public void aaa() {
        markReady();
        startLoading();
    }

    /**
     * 开启加载进度条动画
     */
    private void startLoading() {
        background = (ImageView) findViewById(R.id.bg);
        // The one-shot Timer runs checkEmulator off the main thread, and the message then moves
        // the remaining steps back to the handler.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                checkEmulator();
                handler.sendEmptyMessage(1);
            }
        };
        timer.schedule(task, 100);//设置延迟执行

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // This guards the unregister in handleMessage and onDestroy.
        receiverRegistered = true;
    }

    /**
     * 初始化客户端信息后继续启动
     * @param showGuideTips
     */
    public void onReadyToContinue(boolean showGuideTips) {
        initClientInfo(showGuideTips);

        Logger.debug("tag", "welcome delay time=="+ TimeUtil.getElapsedTime());
        // insertXx takes over once clientInfo and version info are set.
        insertXx();
    }

    public void bbb() {
        // 储存用户信息并跳转至主页面
        String jsonString = new Gson().toJson(AppConfig.clientInfo).toString();
        PrefsHelper.getInstance().putString("clientInfo", jsonString);
        ActivityNavigator.startActivity(this, MainActivity.class, null);
        finish();
    }

    /**
     * 初始化设备客户端信息
     * @param markChange
     */
    private void initClientInfo(boolean markChange) {
        // Nick fallback order is the stored value, then AppConfig.defaultNick, then Build.MODEL; a
        // value is written back only when none was stored.
        String nick = PrefsHelper.getInstance().getString("nick", "");
        if (TextUtils.isEmpty(nick)) {
            if (!TextUtils.isEmpty(AppConfig.defaultNick)) {
                nick = AppConfig.defaultNick;
            } else {
                nick = Build.MODEL;
            }
            // Change flags are set only when the caller asks for them and the status is 2.
            if (markChange&&AppConfig.statusInfo.status == 2) {
                PrefsHelper.getInstance().putBoolean("nickChange", true);
            }
            PrefsHelper.getInstance().putString("nick", nick);
        }
        String head = PrefsHelper.getInstance().getString("head", "");
        if (TextUtils.isEmpty(head)) {
            // headIndex counts from 1, so headIndex 3 picks getHeadName(2); 0 or less uses the
            // default head.
            if (AppConfig.headIndex > 0) {
                head = FileUtils.getHeadName(AppConfig.headIndex - 1);
            } else {
                head = FileUtils.getDefaultHead();
            }
            if (markChange&&AppConfig.statusInfo.status == 2) {
                PrefsHelper.getInstance().putBoolean("headChange", true);
            }
            PrefsHelper.getInstance().putString("head", head);
        } else {
            // A stored head that points to a head file is checked by decoding it, and is reset to
            // the default if the bitmap cannot be read.
            if (FileUtils.isHeadFile(head)) {
                String headPath = FileUtils.getHeadDir() + "/" + FileUtils.getFileName(head);
                if (FileUtils.decodeBitmap(headPath, 0, 0) == null) {
                    head = FileUtils.getDefaultHead();
                    PrefsHelper.getInstance().putString("head", head);
                }
            }
        }
        AppConfig.clientInfo = new ModelClientInfo();
        // userInfo and clientInfo refer to the same object, so a change through one shows through
        // the other.
        AppConfig.userInfo = AppConfig.clientInfo;
        AppConfig.clientInfo.nick = nick;
        AppConfig.clientInfo.protocol = 1;
        AppConfig.clientInfo.headName = head;
        // The device id is used only when no clientId is configured.
        if (TextUtils.isEmpty(AppConfig.clientId)) {
            AppConfig.clientInfo.clientId = DeviceUtil.getDeviceId(getApplicationContext());
        } else {
            AppConfig.clientInfo.clientId = AppConfig.clientId;
        }
        AppConfig.clientInfo.platform = 1;
        AppConfig.clientInfo.isHost = 1;

        initVersionInfo();
    }

    /**
     * installVersion always comes from the installed package, or is 0 if the lookup fails. Among
     * apk files with the fixed name prefix in the apk directory, the one with the same package and
     * the highest versionCode becomes the candidate.
     */
    public void initVersionInfo() {
        // 获取安装包版本信息
        String path = this.getApplicationInfo().sourceDir;
        int vc = 0;
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            vc = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppConfig.clientInfo.installVersion = vc;

        // 遍历查找新版apk文件
        File apkDir = new File(FileUtils.getApkDir());
        // With no apk directory, or an empty one, the installed version and path are used.
        if (!apkDir.exists()) {
            AppConfig.clientInfo.versionCode = vc;
            AppConfig.clientInfo.appPath = path;
            return;
        }
        File files[] = apkDir.listFiles();
        if (files == null || files.length <= 0) {
            AppConfig.clientInfo.versionCode = vc;
            AppConfig.clientInfo.appPath = path;
            return;
        }
        List<File> apkFiles = new ArrayList<File>();
        int newVc = 0;
        String newPath = "";
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String fileName = file.getName();
            if (file.isDirectory())
                continue;
            if (!fileName.startsWith("feiniao"))
                continue;
            if (!fileName.endsWith(".apk"))
                continue;
            apkFiles.add(file);

            PackageInfo archiveInfo = this.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES);
            // The strict greater-than keeps the first file found when two have equal versions.
            if (archiveInfo != null && archiveInfo.packageName.equals(getPackageName()) && archiveInfo.versionCode > newVc) {
                newVc = archiveInfo.versionCode;
                newPath = file.getAbsolutePath();
            }
        }
        // With installed version 10 and files at 9 and 12, file 12 becomes appPath and 9 is
        // deleted.
        if (newVc > vc) // 遍历结果比安装包新，删除其他包，返回新包路径和版本号
        {
            AppConfig.clientInfo.versionCode = newVc;
            AppConfig.clientInfo.appPath = newPath;
            for (File file : apkFiles) {
                if (!file.getAbsolutePath().equals(newPath)) {
                    file.delete();
                }
            }
        } else {
            // No newer package was found, so every matching file is deleted, including any with
            // another package name.
            if (apkFiles.size() > 0) {
                for (File file : apkFiles) {
                    file.delete();
                }
            }
            AppConfig.clientInfo.versionCode = vc;
            AppConfig.clientInfo.appPath = path;
        }
    }

    /**
     * 初始化文件保存路径
     */
    private void initStoragePath() {
        List<StorageInfo> sdList;
        // The "apPwd" preference is cleared on each startup.
        PrefsHelper.getInstance().putString("apPwd", "");
        String path = PrefsHelper.getInstance().getString("rootPath", "");
        Logger.debug("tag", "rootPath" + "------>" + path);

        String defRootPath = "";
        String defShowPath = "";

        //以第一个存储为主存储
        sdList = FileUtils.getStorageList(this.getApplicationContext(), FileUtils.getSdPaths());
        if (sdList != null && sdList.size() > 0) {
            // The first storage entry becomes the default root. If it is not writable, the
            // app-specific external files directory is used, falling back to the storage path when
            // that is null; the display path always comes from the first entry.
            if (sdList.get(0).writable) {
                defRootPath = sdList.get(0).path + "/" + "FeiNiao";
                defShowPath = sdList.get(0).displayPath + "/" + "FeiNiao";
            } else {
                File file = getExternalFilesDir("FeiNiao");
                if (file != null) {
                    defRootPath = file.getPath();//应用私有目录 /sd/Android/data/包名/files/FeiNiao
                } else {
                    defRootPath = sdList.get(0).path + "/" + "FeiNiao";
                }
                defShowPath = sdList.get(0).displayPath + "/" + "FeiNiao";
            }
        }

        // With no saved root, the default is saved; if no default exists either, storage is
        // flagged unavailable.
        if (TextUtils.isEmpty(path)) {
            if (!TextUtils.isEmpty(defRootPath)) {
                PrefsHelper.getInstance().putString("rootPath", defRootPath);
                PrefsHelper.getInstance().putString("set_storage_showpath", defShowPath);
            } else {
                AppConfig.storageUnavailable = true;
            }
        } else {
            // A saved root is kept as long as its parent directory exists; otherwise it is
            // replaced by the default, as when no root was saved.
            File pathDir = new File(path).getParentFile();
            if (pathDir.exists()) {
                return;
            }
            if (!TextUtils.isEmpty(defRootPath)) {
                PrefsHelper.getInstance().putString("rootPath", defRootPath);
                PrefsHelper.getInstance().putString("set_storage_showpath", defShowPath);
            } else {
                AppConfig.storageUnavailable = true;
            }
        }
    }

    /**
     * 打标记
     */
    public void markReady() {
        ready = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already true while the base class initialises.
        AppConfig.appLaunched = true;
        super.onCreate(savedInstanceState);
        ready = true;
        UTUtil.postDelayed("800", LoginActivity.this, "onResume1");
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if handleMessage has not already done so.
        if (receiverRegistered) {
            unregisterReceiver(batteryReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ready) {
            ready = false;
        }
    }

    protected void onResume1() {
        // The next step is named as a string, so renaming onResume2 means updating this argument
        // too.
        XyUtil.showXyDialogFlagCallback(this, "0", "1,0", LoginActivity.this, "onResume2");
    }

    protected void onResume2() {
        // The result callback is given by name as "aaa", which must match the aaa method above.
        Utils.permission(this, "android.permission.READ_PHONE_STATE,android.permission.READ_EXTERNAL_STORAGE,android.permission.WRITE_EXTERNAL_STORAGE", "aaa");//权限申请回调
    }

}
