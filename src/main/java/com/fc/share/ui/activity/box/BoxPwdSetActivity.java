/*
 * Collects a four-digit box password twice through an in-app number keyboard and stores it once
 * both entries match. Digits go into the password and passwordAgain strings, while the two
 * EditTexts only show a masked copy in which the newest digit stays visible until a delayed
 * MaskRefreshTask turns it into an asterisk. Every input or delete rechecks whether the finish
 * button may be enabled, and the "from" extra then picks what finishing does: open
 * BoxProtectActivity and save on its OK result, save with a toast, or save and return RESULT_OK.
 * Event 108 closes the screen, and the screen posts that event itself when it stops while the app
 * is not in the foreground.
 */
package com.fc.share.ui.activity.box;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.event.EventBus;
import com.app.event.EventListener;
import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.KeyboardListener;
import com.fc.share.ui.view.NumKeyboard;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.ToastUtil;
import com.fc.share.ui.activity.transfermoment.TransferMomentUtil;
import com.feiniaokc.fc.R;

public class BoxPwdSetActivity extends BaseActivity implements EventListener, ActionHandler {
    private ViewTitle titleView;
    private EditText pwdInput;
    private EditText pwdAgainInput;
    private Button finishButton;
    private NumKeyboard keyboard;

    /**
     * The real digits typed so far for the first and the confirmation field; once masking has run
     * the EditTexts show only asterisks, so every check and the saving step read these strings.
     */
    private String password;
    private String passwordAgain;
    /**
     * Value of the "from" extra: 1, 2 and 3 select the three finish behaviours in the click
     * handler, and any other value makes the finish button do nothing.
     */
    private int fromType;
    /**
     * 0 routes keyboard input to the first field and 1 to the confirmation field; touching a field
     * sets it, and it switches to 1 by itself when the first field reaches four digits.
     */
    private int focusedField;
    /**
     * Created once in initContent and reused, so removeCallbacks can cancel the pending mask for a
     * field before a new one is posted.
     */
    private MaskRefreshTask clearPwdTask;
    private MaskRefreshTask clearPwdAgainTask;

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
    protected void initContent() {
        setContentView(R.layout.aty_box_secret_set);
        fromType = getIntent().getIntExtra("from", 0);
        initViews();
        clearPwdTask = new MaskRefreshTask(0);
        clearPwdAgainTask = new MaskRefreshTask(1);
    }

    /**
     * Redraws one field fully masked with the cursor at the end; mode 0 targets the first field
     * and any other value the confirmation field. It reads the current string when it runs, so a
     * mask posted before a delete still shows the shortened value.
     */
    class MaskRefreshTask implements Runnable {
        private int mode;

        public MaskRefreshTask(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            if (mode == 0) {
                pwdInput.setText(maskText(password));
                pwdInput.setSelection(password.length());
            } else {
                pwdAgainInput.setText(maskText(passwordAgain));
                pwdAgainInput.setSelection(passwordAgain.length());
            }
        }
    }

    /**
     * Builds one asterisk per character, for example "123" gives "***"; null or empty input gives
     * an empty string.
     */
    private String maskText(String origin) {
        String result = "";
        if (!TextUtils.isEmpty(origin)) {
            for (int i = 0; i < origin.length(); i++) {
                result += "*";
            }
        }
        return result;
    }

    private void initViews() {
        EventBus.getInstance().register(this);
        titleView = findViewById(R.id.viewTitle);
        titleView.initTitleRes(this, com.ad.sdk.res.R.string.tt_appdownloader_notification_download_waiting_wifi);
        pwdInput = findViewById(R.id.edit);
        pwdAgainInput = findViewById(R.id.editAgain);
        finishButton = findViewById(R.id.finish);
        keyboard = new NumKeyboard(this, new KeyboardListener() {
            @Override
            public void onDelete() {
                //处理删除
                if (focusedField == 0) {
                    // Two or more digits lose only the last one and the rest is shown masked, e.g.
                    // "12" becomes "1" shown as "*"; with one digit or none the field is simply
                    // cleared.
                    if (!TextUtils.isEmpty(password) && password.length() >= 2) {
                        password = password.substring(0, password.length() - 1);
                        pwdInput.setText(maskText(password));
                        pwdInput.setSelection(password.length());
                    } else {
                        password = "";
                        pwdInput.setText("");
                    }
                } else {
                    if (!TextUtils.isEmpty(passwordAgain) && passwordAgain.length() >= 2) {
                        passwordAgain = passwordAgain.substring(0, passwordAgain.length() - 1);
                        pwdAgainInput.setText(maskText(passwordAgain));
                        pwdAgainInput.setSelection(passwordAgain.length());
                    } else {
                        passwordAgain = "";
                        pwdAgainInput.setText("");
                    }
                }
                updateFinishButton();
            }

            @Override
            public void onInput(String data) {
                //处理输入的数字
                if (focusedField == 0) {
                    if (!TextUtils.isEmpty(password)) {
                        // Below four digits the pending mask is cancelled, the earlier digits
                        // appear as asterisks with the new digit in plain text, and the mask is
                        // posted again, so the new digit hides 500 ms after the last key press;
                        // e.g. "12" plus "3" shows "**3", then "***". At four digits further input
                        // is ignored.
                        if (password.length() < 4) {
                            pwdInput.removeCallbacks(clearPwdTask);
                            pwdInput.setText(maskText(password) + data);
                            password = password + data;
                            pwdInput.postDelayed(clearPwdTask, 500);
                            pwdInput.setSelection(password.length());

                            // Reaching four digits moves keyboard input to the confirmation field
                            // without a touch.
                            if (password.length() == 4) {
                                focusedField = 1;
                                pwdAgainInput.requestFocus();
                            }
                        }
                    } else {
                        // The first digit is shown as typed and masked 500 ms later by the same
                        // task.
                        password = data;
                        pwdInput.setText(password);
                        pwdInput.postDelayed(clearPwdTask, 500);
                        pwdInput.setSelection(1);
                    }
                } else {
                    if (!TextUtils.isEmpty(passwordAgain)) {
                        // The confirmation field follows the same rules but does not move focus on
                        // its fourth digit.
                        if (passwordAgain.length() < 4) {
                            pwdAgainInput.removeCallbacks(clearPwdAgainTask);
                            pwdAgainInput.setText(maskText(passwordAgain) + data);
                            passwordAgain = passwordAgain + data;
                            pwdAgainInput.postDelayed(clearPwdAgainTask, 500);
                            pwdAgainInput.setSelection(passwordAgain.length());
                        }
                    } else {
                        passwordAgain = data;
                        pwdAgainInput.setText(passwordAgain);
                        pwdAgainInput.postDelayed(clearPwdAgainTask, 500);
                        pwdAgainInput.setSelection(1);
                    }
                }
                updateFinishButton();
            }
        });
        // Both touch listeners return true, which consumes the touch so the EditText's own touch
        // handling does not run; each event selects the field for keyboard input and reopens the
        // keyboard if it was hidden.
        pwdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusedField = 0;
                pwdInput.requestFocus();
                if (!keyboard.isShowing()) {
                    keyboard.show();
                }
                return true;
            }
        });
        pwdAgainInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusedField = 1;
                pwdAgainInput.requestFocus();
                if (!keyboard.isShowing()) {
                    keyboard.show();
                }
                return true;
            }
        });
        // The first field starts selected with the keyboard open.
        pwdInput.requestFocus();
        keyboard.show();
        focusedField = 0;
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For source 1 the page stays open, and the password is only saved once
                // BoxProtectActivity returns RESULT_OK under request code 1, handled in
                // onActivityResult.
                if (fromType == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", 1);
                    ActivityNavigator.startActivityForResult(BoxPwdSetActivity.this, BoxProtectActivity.class, 1, bundle);
                    return;
                } else if (fromType == 2) {
                    ToastUtil.getInstance().show("密码设置成功", 0);
                    savePassword();
                } else if (fromType == 3) {
                    savePassword();
                    setResult(RESULT_OK);
                } else {
                    return;
                }
                EventBus.getInstance().unregister(BoxPwdSetActivity.this);
                ActivityNavigator.finishActivity(BoxPwdSetActivity.this);
            }
        });
        // The button starts disabled; within this class only updateFinishButton enables it.
        finishButton.setBackgroundResource(com.ad.sdk.res.R.id.tt_video_ad_covers);
        finishButton.setClickable(false);
    }

    private void updateFinishButton() {
        // Enabled only when both entries are equal and the confirmation has exactly four digits,
        // e.g. "1234" and "1234"; "1234" with "123" or "1235" keeps it disabled.
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordAgain)
                && TextUtils.equals(password, passwordAgain) && passwordAgain.length() == 4) {
            finishButton.setBackgroundResource(com.ad.sdk.res.R.id.tt_title);
            finishButton.setClickable(true);
        } else {
            finishButton.setBackgroundResource(com.ad.sdk.res.R.id.tt_video_ad_covers);
            finishButton.setClickable(false);
        }
    }

    private void savePassword() {
        // The box directory is derived from the confirmed password; it is emptied first and then
        // receives the question and answer currently stored under the boxPwdQuestion and
        // boxPwdAnswer preferences, which default to empty strings.
        FileUtils.clearDir(FileUtils.boxDir(passwordAgain));
        String question = PrefsHelper.getInstance().getString("boxPwdQuestion", "");
        String answer = PrefsHelper.getInstance().getString("boxPwdAnswer", "");
        FileUtils.saveBoxInfo(FileUtils.boxDir(passwordAgain), question, answer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            savePassword();
            ActivityNavigator.startActivity(this, BoxContentActivity.class, null);
            EventBus.getInstance().unregister(BoxPwdSetActivity.this);
            ActivityNavigator.finishActivity(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the number keyboard; only a second press leaves the page.
        if (keyboard.isShowing()) {
            keyboard.hide();
            return;
        }
        exitPage();
    }

    @Override
    public void exitPage() {
        // A caller that opened the page with source 3 receives RESULT_CANCELED when the page is
        // left without finishing.
        if (fromType == 3) {
            setResult(RESULT_CANCELED);
        }
        EventBus.getInstance().unregister(this);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onEvent(int event, int m, int n, Object obj) {
        if (108 == event) {
            EventBus.getInstance().unregister(this);
            ActivityNavigator.finishActivity(this);
        }
    }
}
