/*
 * Settings screen for the box with three entries: toggling fingerprint unlock, and two paths into
 * BoxPwdAuthActivity marked with "from" values 4 and 5. The fingerprint entry is shown only when
 * FingerprintHelper reports support; tapping it opens a prompt dialog and starts listening.
 * FingerprintResultHandler then either switches fingerprint unlock off directly or starts
 * BoxPwdAuthActivity with "from" 3, whose OK result under request 1 switches it on, keeping the
 * fingerprintSet field, the "boxFingerHasSet" preference and the entry labels in step. A lockout
 * starts a 60-second countdown run by a Timer that messages the activity's Handler each second,
 * and taps during it only show the remaining time.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.ad.sdk.res.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BoxSetActivity extends BaseActivity implements Handler.Callback, EventListener, ActionHandler {

    private ViewTitle titleView;
    private FrameLayout fingerLayout;
    private FrameLayout pwdLayout;
    private FrameLayout questionLayout;
    private TextView fingerTitleView;
    private TextView fingerDetailView;
    private FingerprintHelper fingerprintHelper;
    private DialogController countdownDialog;
    private DialogController errorDialog;
    /**
     * Created in initViews with this activity as its callback, so timer ticks reach handleMessage
     * on the Looper of the thread that ran initViews rather than on the Timer thread.
     */
    private Handler handler;
    /**
     * Non-null only while a lockout countdown runs; the tick that brings countdown to 0 cancels
     * and clears it, so the next lockout creates a new one.
     */
    private Timer timer;
    /**
     * Seconds left of the lockout, set to 60 by onLockout and decremented on the Timer thread; any
     * value above 0 makes a tap on the fingerprint entry show the countdown instead of scanning.
     */
    private int countdown;
    /**
     * Mirrors the "boxFingerHasSet" preference and decides whether a successful scan switches
     * fingerprint unlock off (true) or starts the enable flow (false).
     */
    private boolean fingerprintSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //界面停止且应用不在运行时关闭界面
        if (!TransferMomentUtil.isAppForeground(getApplicationContext(), getPackageName())) {
            EventBus.getInstance().unregister(this);
            ActivityNavigator.finishActivity(this);
            //通知其他界面关闭
            EventBus.getInstance().post(108, 0, 0, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the screen ends the lockout timer, the sensor and a pending restart of it.
        if (null != timer) {
            timer.cancel();
        }
        fingerprintHelper.destroy();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void initContent() {
        setContentView(com.feiniaokc.fc.R.layout.aty_box_set);
        initViews();
    }

    private void initViews() {
        EventBus.getInstance().register(this);
        handler = new Handler(this);
        titleView = findViewById(com.feiniaokc.fc.R.id.viewTitle);
        titleView.initTitleRes(this, R.string.tt_appdownloader_duration_hours);
        fingerLayout = findViewById(com.feiniaokc.fc.R.id.set_finger);
        fingerTitleView = findViewById(com.feiniaokc.fc.R.id.fingerTitle);
        fingerDetailView = findViewById(com.feiniaokc.fc.R.id.fingerDetail);
        pwdLayout = findViewById(com.feiniaokc.fc.R.id.set_pwd);
        questionLayout = findViewById(com.feiniaokc.fc.R.id.set_question);
        fingerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //计数大于0，提示多次错误
                if (countdown > 0) {
                    showCountdownDialog(countdown);
                } else {
                    // The prompt dialog is shown before listening starts, because the result
                    // callbacks dismiss or update it.
                    showErrorDialog();
                    fingerprintHelper.startListening();
                }
            }
        });
        pwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 4);
                ActivityNavigator.startActivity(BoxSetActivity.this, BoxPwdAuthActivity.class, bundle);
            }
        });
        questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 5);
                ActivityNavigator.startActivity(BoxSetActivity.this, BoxPwdAuthActivity.class, bundle);
            }
        });
        //指纹可用时才显示指纹设置入口
        fingerprintHelper = new FingerprintHelper(getApplicationContext());
        fingerprintHelper.setListener(new FingerprintResultHandler());
        // Without support the entry is hidden, so it cannot be tapped to start a scan.
        if (fingerprintHelper.isSupported()) {
            fingerLayout.setVisibility(View.VISIBLE);
            // The labels follow the stored flag: one pair of strings while fingerprint unlock is
            // set, the other while it is not; onActivityResult, onEvent and onAuthSuccess reuse
            // the same pairs.
            fingerprintSet = PrefsHelper.getInstance().getBoolean("boxFingerHasSet", false);
            if (fingerprintSet) {
                fingerTitleView.setText(R.string.tt_appdownloader_notification_download);
                fingerDetailView.setText(R.string.tt_appdownloader_notification_insufficient_space_error);
            } else {
                fingerTitleView.setText(R.string.tt_appdownloader_notification_downloading);
                fingerDetailView.setText(R.string.tt_appdownloader_notification_install_finished_open);
            }
        } else {
            fingerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from the fingerprint-enable flow in onAuthSuccess, and only RESULT_OK stores
        // the flag.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ToastUtil.getInstance().show("指纹密码设置成功", 0);
                PrefsHelper.getInstance().putBoolean("boxFingerHasSet", true);
                fingerprintSet = true;
                fingerTitleView.setText(R.string.tt_appdownloader_notification_download);
                fingerDetailView.setText(R.string.tt_appdownloader_notification_insufficient_space_error);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                ToastUtil.getInstance().show("密码设置成功", 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEvent(int event, int m, int n, Object obj) {
        if (108 == event) {
            EventBus.getInstance().unregister(this);
            ActivityNavigator.finishActivity(this);
        } else if (115 == event) {
            fingerprintSet = true;
            fingerTitleView.setText(R.string.tt_appdownloader_notification_download);
            fingerDetailView.setText(R.string.tt_appdownloader_notification_insufficient_space_error);
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    @Override
    public void exitPage() {
        EventBus.getInstance().unregister(this);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 1 is the countdown tick: arg1 0 closes the countdown dialog and any other value
        // rewrites its text with the seconds left. Ticks that arrive while the dialog is closed
        // change nothing, yet the timer keeps counting.
        if (msg.what == 1) {
            //判断超时，自动关闭超时弹窗
            if (null != countdownDialog && countdownDialog.isShowing()) {
                if (msg.arg1 < 1) {
                    countdownDialog.dismiss();
                } else {
                    countdownDialog.setContentText("指纹验证多次错误，请" + msg.arg1 + "秒后再尝试。");
                }
            }
        }
        return false;
    }

    private void showCountdownDialog(int count) {
        // The dialog is built once with type 3 and later calls only change its text; both buttons
        // just dismiss it and leave the countdown running.
        if (null == countdownDialog) {
            countdownDialog = new DialogController(this);
            countdownDialog.createDialog(3, new DialogCallback() {
                @Override
                public void onPositive() {
                    countdownDialog.dismiss();
                }

                @Override
                public void onNegative() {
                    countdownDialog.dismiss();
                }
            });
            countdownDialog.setContentText("指纹验证多次错误，请" + count + "秒后再尝试。");
            countdownDialog.setSingleButtonTextRes(R.string.tt_tip);
            countdownDialog.setSingleButtonBackground(R.id.tt_video_traffic_tip_layout_viewStub);
            countdownDialog.setButtonTextColor(getResources().getColor(com.feiniaokc.fc.R.color.white));
            countdownDialog.setCancelable(true);
            countdownDialog.setCanceledOnTouchOutside(false);
        } else {
            countdownDialog.setContentText("指纹验证多次错误，请" + count + "秒后再尝试。");
        }
        countdownDialog.show();
        // A tap during a running countdown reuses the existing timer instead of starting a second
        // one. The first tick runs at once, so with countdown 60 the dialog soon reads 59, and the
        // sixtieth tick, 59 seconds after the first, brings it to 0, stops the timer and closes
        // the dialog.
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    countdown--;
                    if (countdown == 0) {
                        timer.cancel();
                        timer = null;
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = countdown;
                    handler.sendMessage(msg);
                }
            }, 0, 1000);
        }
    }

    /**
     * 指纹识别回调类
     */
    class FingerprintResultHandler implements FingerprintHelper.FingerprintListener {

        @Override
        public void onAuthSuccess() {
            // Closes the prompt opened by showErrorDialog; the stored state then chooses between
            // switching fingerprint unlock off here and starting the confirmation flow whose
            // RESULT_OK is handled as request 1.
            errorDialog.dismiss();
            if (fingerprintSet) {
                //已设置指纹，本次验证用于关闭指纹验证
                ToastUtil.getInstance().show("指纹密码关闭成功", 0);
                fingerprintSet = false;
                PrefsHelper.getInstance().putBoolean("boxFingerHasSet", false);
                fingerTitleView.setText(R.string.tt_appdownloader_notification_downloading);
                fingerDetailView.setText(R.string.tt_appdownloader_notification_install_finished_open);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 3);
                ActivityNavigator.startActivityForResult(BoxSetActivity.this, BoxPwdAuthActivity.class, 1, bundle);
            }
        }

        @Override
        public void onAuthFailed(int errorCount) {
            // A failed scan only shows the error and restarts listening; locking out is left to
            // onLockout.
            resetFingerprint();
        }

        @Override
        public void onLockout(int errorCount) {
            errorDialog.dismiss();
            // Sixty seconds of lockout; taps on the entry show this countdown until it reaches 0.
            countdown = 60;
            showCountdownDialog(countdown);
        }

    }

    /**
     * 重置指纹验证状态
     */
    public void resetFingerprint() {
        //判断弹窗是否显示，显示错误信息，然后一秒后重新监听
        if (null != errorDialog && errorDialog.isShowing()) {
            errorDialog.setContentTextColor(getResources().getColor(R.dimen.tt_video_cover_padding_horizon));
            errorDialog.setContentText("指纹验证错误");
            // The restart is skipped if the dialog was closed within that second, so listening
            // does not resume after the user cancelled; onDestroy removes this runnable if the
            // screen closes first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != errorDialog && errorDialog.isShowing()) {
                        errorDialog.setContentTextRes(R.string.tt_appdownloader_notification_pausing);
                        errorDialog.setContentTextColor(getResources().getColor(R.dimen.compat_button_padding_horizontal_material));
                        fingerprintHelper.startListening();
                    }
                }
            }, 1000);
        }
    }

    /**
     * 显示指纹验证弹窗
     */
    private void showErrorDialog() {
        // Built once with type 16, and both buttons close it and stop the sensor; if it is already
        // showing, the method returns without showing it again.
        if (null == errorDialog) {
            errorDialog = new DialogController(this);
            errorDialog.createDialog(16, new DialogCallback() {
                @Override
                public void onPositive() {
                    errorDialog.dismiss();
                    fingerprintHelper.stopListening();
                }

                @Override
                public void onNegative() {
                    errorDialog.dismiss();
                    fingerprintHelper.stopListening();
                }
            });
        } else if (errorDialog.isShowing()) {
            return;
        }
        errorDialog.showPausedDownload();
        errorDialog.show();
    }
}
