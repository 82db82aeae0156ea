/*
 * Gates access to a protected "box" area behind a four-digit PIN and, where the device supports
 * it, a fingerprint. The intent extra "from" (fromMode) picks the outcome of a successful check:
 * modes 2, 3 and 6 return RESULT_OK to the caller, mode 4 opens BoxPwdSetActivity, mode 5 opens
 * BoxProtectActivity, and any other mode opens BoxContentActivity. Keypad digits collect in
 * inputPwd and are hashed and compared with savedPwd. Fingerprint results arrive through
 * AuthCallback, and a lockout starts a one-second Timer whose ticks reach handleMessage through
 * the Handler. Every exit path ends in release(), which stops the sensor and timer, unregisters
 * from the EventBus and finishes the activity.
 */
package com.fc.share.ui.activity.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.event.EventListener;
import com.app.event.EventBus;
import com.shared.res.sdk.R;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.KeyboardListener;
import com.fc.share.ui.view.NumKeyboard;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;
import com.fc.share.util.PrefsHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback for countdown ticks, EventListener for bus event 108, and
 * ActionHandler so the title bar's exitPage can close the screen.
 */
public class BoxPwdAuthActivity extends BaseActivity implements Handler.Callback, EventListener, ActionHandler {

  /**
   * Starts empty, so its length always equals the number of digits entered, from 0 to 4.
   */
  private String              inputPwd    = "";            //输入的密码
  /**
   * Holds the hashed PIN loaded in initListeners, in the same form that FileUtils.hashPassword
   * produces for the typed digits.
   */
  private String              savedPwd;                   //存储的密码
  private int                 fromMode;                   //从哪个界面跳转进来的
  private NumKeyboard         keyboard;                   //密码键盘
  private ViewTitle           titleView;                  //标题
  private FingerprintHelper   fingerprintHelper;
  /**
   * Set in onPause and onStop and cleared in onResume; the lock and error dialogs are not updated
   * while it is true.
   */
  private boolean             paused;
  private ImageView[]         pwdBoxes;                   //密码框
  private TextView            forgetPwdView;              //忘记密码
  private TextView            inputTipView;
  private LinearLayout        pwdLayout;
  private LinearLayout        fingerLayout;
  private LinearLayout        fingerSetLayout;
  private TextView            fingerSetView;
  private DialogController    lockDialog;                 //锁定倒计时对话框
  private DialogController    fingerErrorDialog;
  private Animation           shakeAnim;                  //摇晃动画
  /**
   * Seconds left in a fingerprint lockout. It is set to 60 on lockout and decremented on the Timer
   * thread, and any value above 0 means the lockout is still running.
   */
  private int                 countdown;                  //倒计时
  private Timer               countdownTimer;
  /**
   * True when fingerprint unlock has not been enabled yet, so a fingerprint match is the first
   * step of enabling it rather than an unlock.
   */
  private boolean             fingerNotSet;               //没有设置指纹
  /**
   * Bound to this activity as its Callback, so timer messages and posted runnables run on the main
   * thread.
   */
  private Handler             handler;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
  }

  @Override
  protected void onStop() {
    // The paused flag is set here as well as in onPause, so a stopped screen shows no dialogs.
    super.onStop();
    paused = true;

    // When the whole app has left the foreground, this screen closes and posts event 108 so other
    // registered listeners can react. release unregisters this instance before the post.
    if (!TransferMomentUtil.isAppForeground(getApplicationContext(), getPackageName())) {
      Logger.debug("tag", "2222222222222");
      release();
      EventBus.getInstance().post(108, 0, 0, null);
    }
  }

  /**
   * 初始化view
   */
  @Override
  protected void initContent() {
    setContentView(com.feiniaokc.fc.R.layout.aty_auth_pwd);
    // Defaults to mode 1 when the caller passes no "from" extra.
    fromMode = getIntent().getIntExtra("from", 1);
    // initViews must run first because it creates the handler and the views that the listeners
    // use.
    initViews();
    initListeners();
  }

  private void initViews() {
    // The registration is undone only in release.
    EventBus.getInstance().register(this);
    handler = new Handler(this);

    titleView = findViewById(com.feiniaokc.fc.R.id.viewTitle);
    titleView.initTitleRes(this, R.string.tt_appdownloader_button_start_now);
    forgetPwdView = findViewById(com.feiniaokc.fc.R.id.forgetPwd);
    inputTipView = findViewById(com.feiniaokc.fc.R.id.inputTip);
    pwdLayout = findViewById(com.feiniaokc.fc.R.id.pwdLL);
    fingerLayout = findViewById(com.feiniaokc.fc.R.id.fingerLL);
    fingerSetLayout = findViewById(com.feiniaokc.fc.R.id.fingerSetLL);
    fingerSetView = findViewById(com.feiniaokc.fc.R.id.fingerSet);
    pwdBoxes = new ImageView[4];
    pwdBoxes[0] = findViewById(com.feiniaokc.fc.R.id.box1);
    pwdBoxes[1] = findViewById(com.feiniaokc.fc.R.id.box2);
    pwdBoxes[2] = findViewById(com.feiniaokc.fc.R.id.box3);
    pwdBoxes[3] = findViewById(com.feiniaokc.fc.R.id.box4);

    // Modes 2 and 3 never create fingerprintHelper, so it stays null there, and every later use
    // outside the click listener checks for null.
    if (fromMode == 2 || fromMode == 3) {
      fingerLayout.setVisibility(View.GONE);
    } else {
      fingerprintHelper = new FingerprintHelper(getApplicationContext());
      fingerprintHelper.setListener(new AuthCallback());
      if (fingerprintHelper.isSupported()) {
        fingerLayout.setVisibility(View.VISIBLE);
        fingerSetLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A positive countdown means a lockout is active, so a tap shows the remaining time
            // instead of starting the sensor.
            if (countdown > 0) {
              showLockCountdown(countdown);
            } else {
              showFingerErrorDialog();
              fingerprintHelper.startListening();
            }
          }
        });

        // This flag is written only in onActivityResult, after the PIN has been confirmed for
        // request 1.
        boolean hasSetFinger = PrefsHelper.getInstance().getBoolean("boxFingerHasSet", false);
        Logger.debug("tag", "hasSetFinger==" + hasSetFinger);
        // When fingerprint unlock is already enabled, the sensor starts listening at once.
        // Otherwise it stays idle until the user taps fingerSetLayout.
        if (hasSetFinger) {
          fingerNotSet = false;
          fingerSetView.setVisibility(View.GONE);
          fingerSetLayout.setClickable(false);
          fingerprintHelper.startListening();
        } else {
          fingerNotSet = true;
          fingerSetView.setVisibility(View.VISIBLE);
          fingerSetLayout.setClickable(true);
        }
      } else {
        fingerLayout.setVisibility(View.GONE);
      }
    }

    // Only mode 1 offers password recovery. Other modes keep the view's space but hide it.
    if (fromMode == 1) {
      forgetPwdView.setVisibility(View.VISIBLE);
    } else {
      forgetPwdView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Creates the dialog of type 16 once and reuses it afterwards. A call while the dialog is
   * already showing returns without showing it again, and closing it by cancel or dismiss stops
   * the sensor.
   */
  private void showFingerErrorDialog() {
    if (fingerErrorDialog == null) {
      fingerErrorDialog = new DialogController(this);
      fingerErrorDialog.createDialog(16, new DialogCallback() {
        @Override
        public void onCancel() {
          fingerErrorDialog.dismiss();
          fingerprintHelper.stopListening();
        }

        @Override
        public void onDismiss() {
          fingerErrorDialog.dismiss();
          fingerprintHelper.stopListening();
        }
      });
    } else if (fingerErrorDialog.isShowing()) {
      return;
    }

    fingerErrorDialog.showPausedDownload();
    fingerErrorDialog.show();
  }

  private void initListeners() {
    // The stored hash is read only once here, so a PIN changed later is seen only by a new
    // instance of this screen.
    savedPwd = FileUtils.readSavedPassword();
    // One animation instance serves both the recovery dialog and the PIN row. Each
    // setAnimationListener call replaces the previous listener, so only the most recent end
    // handler runs.
    shakeAnim = AnimationUtils.loadAnimation(getApplicationContext(), com.feiniaokc.fc.R.anim.shake);
    forgetPwdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap builds a new question dialog. The confirm handler checks the typed answer in
        // its hashed form against the stored "boxPwdAnswer".
        final DialogController dialog = new DialogController(BoxPwdAuthActivity.this);
        dialog.createDialog(15, new DialogCallback() {
          @Override
          public void onClose() {
            hideKeyboard(dialog.getEditText());
            dialog.dismiss();
          }

          @Override
          public void onConfirm() {
            hideKeyboard(dialog.getEditText());
            String answer = dialog.getInputText();
            String savedPwdAnswer = PrefsHelper.getInstance().getString("boxPwdAnswer", "");
            if (TextUtils.equals(FileUtils.hashPassword(answer), savedPwdAnswer)) {
              dialog.dismiss();
              Bundle bundle = new Bundle();
              bundle.putInt("from", 3);
              // A correct answer opens the PIN-setting screen with from=3 under request code 2,
              // and onActivityResult handles its result.
              ActivityNavigator.startActivityForResult(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, 2, bundle);
            } else {
              dialog.setContentText("回答错误");
              dialog.setContentTextColor(getResources().getColor(R.dimen.tt_video_cover_padding_horizon));
              dialog.getEditText().startAnimation(shakeAnim);
              // After a wrong answer has shaken, the field is cleared and the stored question and
              // its normal colour come back, but only if the dialog is still open.
              shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                  if (dialog != null && dialog.isShowing()) {
                    dialog.getEditText().setText("");
                    dialog.setContentText(PrefsHelper.getInstance().getString("boxPwdQuestion", ""));
                    dialog.setContentTextColor(getResources().getColor(R.dimen.compat_button_padding_horizontal_material));
                  }
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
              });
            }
          }

          @Override
          public void onCancel() {
            dialog.dismiss();
          }
        });
        dialog.showMessage(PrefsHelper.getInstance().getString("boxPwdQuestion", ""));
        dialog.show();
        // The soft keyboard is requested 300 ms after show, once the dialog's field can take
        // focus.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            FileUtils.showKeyboard(dialog.getEditText());
          }
        }, 300);
      }
    });
    keyboard = new NumKeyboard(this, new KeyboardListener() {
      @Override
      public void onInput(String value) {
        // Extra digits are ignored once four are entered, including while the wrong-PIN shake
        // runs, until the animation end clears inputPwd.
        if (!TextUtils.isEmpty(inputPwd) && inputPwd.length() >= 4) {
          return;
        }

        inputPwd += value;
        int len = inputPwd.length();
        // Fills the box for the digit just added. For example, the third digit gives len 3 and
        // marks pwdBoxes[2].
        pwdBoxes[len - 1].setBackgroundResource(R.id.message_tv);
        if (len == 4) {
          if (TextUtils.equals(FileUtils.hashPassword(inputPwd), savedPwd)) {
            // These modes hand control back to the caller that started this screen for a result
            // instead of navigating onward.
            if (fromMode == 2 || fromMode == 3 || fromMode == 6) {
              BoxPwdAuthActivity.this.setResult(RESULT_OK);
            } else {
              if (fromMode == 4) {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 2);
                ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, bundle);
              } else if (fromMode == 5) {
                Bundle bundle = new Bundle();
                bundle.putInt("from", 2);
                ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxProtectActivity.class, bundle);
              } else {
                ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
              }
            }
            release();
          } else {
            // Wrong PIN: the row shows the error tip and shakes, and at the end of the animation
            // all four boxes and inputPwd are reset for a new try.
            inputTipView.setText(R.string.tt_appdownloader_download_percent);
            inputTipView.setTextColor(getResources().getColor(R.dimen.tt_video_cover_padding_horizon));
            pwdLayout.startAnimation(shakeAnim);
            shakeAnim.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {
                inputTipView.setText(R.string.tt_appdownloader_download_unknown_title);
                inputTipView.setTextColor(getResources().getColor(R.dimen.compat_button_padding_horizontal_material));
                pwdBoxes[0].setBackgroundResource(R.id.media_actions);
                pwdBoxes[1].setBackgroundResource(R.id.media_actions);
                pwdBoxes[2].setBackgroundResource(R.id.media_actions);
                pwdBoxes[3].setBackgroundResource(R.id.media_actions);
                inputPwd = "";
              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });
          }
        }
      }

      @Override
      public void onDelete() {
        // Does nothing when no digit is entered. Otherwise it clears the last box and drops the
        // last digit, so "12" marks pwdBoxes[1] empty and becomes "1".
        if (!TextUtils.isEmpty(inputPwd)) {
          int len = inputPwd.length();
          pwdBoxes[len - 1].setBackgroundResource(R.id.media_actions);
          inputPwd = inputPwd.substring(0, len - 1);
        }
      }
    });
    keyboard.show();
  }

  /**
   * Nulls the helper and the timer after stopping them, so a repeated call skips those steps.
   * Unregistering and finishing happen on every call.
   */
  private void release() {
    if (fingerprintHelper != null) {
      fingerprintHelper.destroy();
      fingerprintHelper = null;
    }
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }
    EventBus.getInstance().unregister(this);
    ActivityNavigator.finishActivity(this);
  }

  @Override
  public void exitPage() {
    // Callers of modes 2, 3 and 6 get RESULT_CANCELED, which tells them the check was abandoned.
    if (fromMode == 2 || fromMode == 3 || fromMode == 6) {
      BoxPwdAuthActivity.this.setResult(RESULT_CANCELED);
    }
    release();
  }

  @Override
  public void onBackPressed() {
    exitPage();
  }

  @Override
  public void onEvent(int what, int arg1, int arg2, Object obj) {
    // Event 108 is the one posted from onStop when the app goes to the background.
    if (108 == what) {
      release();
    }
  }

  /**
   * Runs on the main thread for each Timer tick, with arg1 holding the seconds left. Returning
   * false lets the Handler run its own handleMessage as well.
   */
  @Override
  public boolean handleMessage(Message msg) {
    //倒计时，倒计时小于1允许指纹访问，否则不允许
    if (msg.what == 1) {
      //指纹设置了的情况下回允许指纹识别
      if (msg.arg1 < 1 && !fingerNotSet) {
        // The sensor restarts automatically at zero only when fingerprint unlock is enabled.
        // During enabling, the user must tap again.
        if (fingerprintHelper != null) {
          fingerprintHelper.startListening();
        }
      }
      // The countdown text refreshes each second while the dialog is open, and the dialog closes
      // when the count reaches 0.
      if (lockDialog != null && lockDialog.isShowing()) {
        if (msg.arg1 < 1) {
          lockDialog.dismiss();
        } else {
          lockDialog.setContentText("指纹验证多次错误，请" + msg.arg1 + "秒后再尝试。");
        }
      }
    }
    return false;
  }

  /**
   * 显示指纹识别错误
   */
  public void showFingerError() {
    // Acts only while the error dialog of the enabling flow is on screen and the activity is
    // visible.
    if (!isFinishing() && !paused) {
      if (fingerErrorDialog != null && fingerErrorDialog.isShowing()) {
        fingerErrorDialog.setContentTextColor(getResources().getColor(R.dimen.tt_video_cover_padding_horizon));
        fingerErrorDialog.setContentText("指纹验证错误");
        // After 1 s the normal prompt returns and the sensor listens again for another try.
        // fingerprintHelper may have been released by then.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (fingerErrorDialog != null && fingerErrorDialog.isShowing() && fingerprintHelper != null) {
              fingerErrorDialog.setContentTextRes(R.string.tt_appdownloader_notification_pausing);
              fingerErrorDialog.setContentTextColor(getResources().getColor(R.dimen.compat_button_padding_horizontal_material));
              fingerprintHelper.startListening();
            }
          }
        }, 1000);
      }
    }
  }

  /**
   * 显示锁定提示框
   */
  private void showLockCountdown(int times) {
    // When paused or finishing, neither the dialog nor the timer starts.
    if (paused) return;
    if (isFinishing()) return;

    // The dialog of type 3 is built once. Later calls only rewrite its text with the current
    // seconds.
    if (lockDialog == null) {
      lockDialog = new DialogController(this);
      lockDialog.createDialog(3, new DialogCallback() {
        @Override
        public void onCancel() {
          lockDialog.dismiss();
        }

        @Override
        public void onDismiss() {
          lockDialog.dismiss();
        }
      });
      lockDialog.setContentText("指纹验证多次错误，请" + times + "秒后再尝试。");
      lockDialog.setSingleButtonTextRes(R.string.tt_tip);
      lockDialog.setSingleButtonBackground(R.id.tt_video_traffic_tip_layout_viewStub);
      lockDialog.setButtonTextColor(getResources().getColor(com.feiniaokc.fc.R.color.white));
      lockDialog.setCancelable(true);
      lockDialog.setCanceledOnTouchOutside(false);
    } else {
      lockDialog.setContentText("指纹验证多次错误，请" + times + "秒后再尝试。");
    }

    lockDialog.show();

    // Only one Timer runs at a time, so repeated taps during a lockout add no extra ticks.
    if (countdownTimer == null) {
      countdownTimer = new Timer();
      countdownTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // The first tick fires at once because the delay is 0. From 60, messages carry 59, 58
          // and so on down to 0, about one per second, and at 0 the timer cancels itself and
          // clears the field.
          countdown--;
          if (countdown == 0) {
            countdownTimer.cancel();
            countdownTimer = null;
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
   * Routes the outcomes of FingerprintHelper to navigation, retry or lockout, depending on
   * fingerNotSet and fromMode.
   */
  class AuthCallback implements FingerprintHelper.FingerprintListener {
    @Override
    public void onAuthSuccess() {
      // While fingerprint unlock is being enabled, a match opens another instance of this screen
      // in mode 2, which hides the fingerprint and returns RESULT_OK only for the correct PIN,
      // under request 1.
      if (fingerNotSet) {
        fingerErrorDialog.dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt("from", 2);
        ActivityNavigator.startActivityForResult(BoxPwdAuthActivity.this, BoxPwdAuthActivity.class, 1, bundle);
      } else {
        // Mirrors the PIN success routing. Modes 2 and 3 never reach this branch because they
        // create no helper.
        if (fromMode == 4) {
          Bundle bundle = new Bundle();
          bundle.putInt("from", 2);
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, bundle);
        } else if (fromMode == 5) {
          Bundle bundle = new Bundle();
          bundle.putInt("from", 2);
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxProtectActivity.class, bundle);
        } else if (fromMode == 6) {
          setResult(RESULT_OK);
        } else {
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
        }
        release();
      }
    }

    @Override
    public void onAuthFailed(int errortime) {
      // While enabling, the failure is shown in the dialog. Otherwise the sensor silently listens
      // again after one second, if release has not cleared it by then.
      if (fingerNotSet) {
        showFingerError();
      } else {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (fingerprintHelper != null) {
              fingerprintHelper.startListening();
            }
          }
        }, 1000);
      }
    }

    @Override
    public void onLockout(int errorCount) {
      // Closes the enabling dialog first so that the lock dialog replaces it.
      if (fingerNotSet) {
        fingerErrorDialog.dismiss();
      }
      //锁定1分钟后再输入
      countdown = 60;
      showLockCountdown(countdown);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 1 is the PIN confirmation made while enabling fingerprint unlock. On success the
    // flag is stored and event 115 is posted before the mode routing. In any mode not listed, the
    // flag is saved and this screen stays open.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        PrefsHelper.getInstance().putBoolean("boxFingerHasSet", true);
        EventBus.getInstance().post(115, 0, 0, null);
        if (fromMode == 1) {
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
          release();
        } else if (fromMode == 4) {
          Bundle bundle = new Bundle();
          bundle.putInt("from", 2);
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxPwdSetActivity.class, bundle);
          release();
        } else if (fromMode == 5) {
          Bundle bundle = new Bundle();
          bundle.putInt("from", 2);
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxProtectActivity.class, bundle);
          release();
        } else if (fromMode == 6) {
          setResult(RESULT_OK);
          release();
        }
      }
    } else if (requestCode == 2) {
      if (resultCode == RESULT_OK) {
        if (fromMode == 1) {
          ActivityNavigator.startActivity(BoxPwdAuthActivity.this, BoxContentActivity.class, null);
        }
        release();
      }
    }

    // The superclass runs after the local handling.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Hides the soft keyboard shown for the recovery dialog's field, but only when the input method
   * manager reports it as active.
   */
  private void hideKeyboard(EditText editText) {
    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm.isActive()) {
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }
}
