/*
 * Lets the user pick app data, box files or both, and wipes them on a background thread. Whenever
 * box files are picked, a four-digit password must be entered first. Two check rows toggle
 * appDataChecked and boxFilesChecked and enable the clear button. The button either shows the
 * verify panel with the number keyboard or calls clearData at once, and a typed PIN whose hash
 * matches savedPwd also leads to clearData. clearData shows a loading dialog, deletes files on a
 * worker thread and posts message 1 to handler; handleMessage then closes the dialog, clears
 * preferences if app data was picked, shows a toast and finishes the page.
 */
package com.fc.share.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.box.BoxFiles;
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
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;

public class ClearData extends BaseActivity implements Handler.Callback, ActionHandler{
    private FrameLayout clearDataLayout;
    private FrameLayout clearBoxLayout;
    private Button clearButton;
    private ViewTitle titleBar;
    /**
     * appDataChecked selects app data and boxFilesChecked selects box files. The clear button is
     * clickable while at least one of them is set.
     */
    private boolean appDataChecked;
    private boolean boxFilesChecked;
    private ImageView appDataCheckIcon;
    private ImageView boxFilesCheckIcon;
    private Handler handler;
    private DialogController loadingDialog;
    private LinearLayout clearLayout;
    private LinearLayout verifyLayout;
    /**
     * One box per PIN digit. Box i is marked filled when digit i+1 is typed, and is reset on
     * delete or after a failed attempt.
     */
    private ImageView[] pwdBoxes;
    private LinearLayout pwdLayout;
    private TextView inputTip;
    /**
     * Digits typed so far, zero to four characters. It starts empty so the first digit appends to
     * an empty string.
     */
    private String inputPwd = "";
    private NumKeyboard keyboard;
    /**
     * Hash read in initData. It is compared with FileUtils.hashPassword of the four typed digits.
     */
    private String savedPwd;
    private Animation shakeAnim;
    private void initViews(){
        clearLayout = (LinearLayout) findViewById(R.id.clearLL);
        verifyLayout = (LinearLayout) findViewById(R.id.verifyPwd);
        // The verify panel starts hidden. Its visibility is what onBack and onBackPressed test to
        // choose between leaving the panel and closing the page.
        verifyLayout.setVisibility(View.INVISIBLE);
        pwdBoxes = new ImageView[4];
        pwdBoxes[0] = (ImageView) findViewById(R.id.box1);
        pwdBoxes[1] = (ImageView) findViewById(R.id.box2);
        pwdBoxes[2] = (ImageView) findViewById(R.id.box3);
        pwdBoxes[3] = (ImageView) findViewById(R.id.box4);
        pwdLayout = (LinearLayout) findViewById(R.id.pwdLL);
        inputTip = (TextView) findViewById(R.id.inputTip);
        titleBar = (ViewTitle) findViewById(R.id.viewTitle);
        titleBar.initTitle(this, "管理空间");
        appDataCheckIcon = (ImageView) findViewById(R.id.check1);
        boxFilesCheckIcon = (ImageView) findViewById(R.id.check2);
        clearDataLayout = (FrameLayout) findViewById(R.id.clear_data);
        clearBoxLayout = (FrameLayout) findViewById(R.id.clear_box_data);
        clearButton = (Button) findViewById(R.id.clear);
        clearDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the app data choice. Unchecking leaves the button enabled only if box
                // files are still checked, so the button is clickable exactly while at least one
                // flag is true.
                if (!appDataChecked) {
                    appDataChecked = true;
                    appDataCheckIcon.setImageResource(com.ads.sdk.res.R.id.tt_splash_express_container);
                    clearButton.setClickable(true);
                    clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_title);
                } else {
                    appDataChecked = false;
                    appDataCheckIcon.setImageResource(com.ads.sdk.res.R.id.tt_splash_close_btn);
                    if(!boxFilesChecked){
                        clearButton.setClickable(false);
                        clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_video_ad_covers);
                    }else{
                        clearButton.setClickable(true);
                        clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_title);
                    }
                }
            }
        });
        clearBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for box files, checked against appDataChecked.
                if (!boxFilesChecked) {
                    boxFilesChecked = true;
                    boxFilesCheckIcon.setImageResource(com.ads.sdk.res.R.id.tt_splash_express_container);
                    clearButton.setClickable(true);
                    clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_title);
                } else {
                    boxFilesChecked = false;
                    boxFilesCheckIcon.setImageResource(com.ads.sdk.res.R.id.tt_splash_close_btn);
                    if(!appDataChecked){
                        clearButton.setClickable(false);
                        clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_video_ad_covers);
                    }else{
                        clearButton.setClickable(true);
                        clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_title);
                    }
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Logger.debug("tag","data clear");
                // Box files need the PIN first, so clearing is deferred to the keyboard listener.
                // App data alone is cleared at once.
                if(boxFilesChecked){
                    titleBar.initTitle(ClearData.this, "密码验证");
                    clearLayout.setVisibility(View.INVISIBLE);
                    verifyLayout.setVisibility(View.VISIBLE);
                    keyboard.show();
                }else{
                    clearData();
                }
            }
        });
        // The button starts disabled because both flags start false. This runs after
        // setOnClickListener, which in Android makes a view clickable, so this order keeps the
        // button disabled.
        clearButton.setClickable(false);
        clearButton.setBackgroundResource(com.ads.sdk.res.R.id.tt_video_ad_covers);
        keyboard = new NumKeyboard(this, new KeyboardListener() {
            @Override
            public void onInput(String clickStr) {
                // Digits are accepted only while fewer than four are held. After a fourth digit,
                // further input is ignored until the failure animation resets inputPwd or the page
                // clears and closes.
                if(TextUtils.isEmpty(inputPwd) || inputPwd.length() < 4){
                    inputPwd += clickStr;
                    int lengthInputPwd = inputPwd.length();
                    // Marks the box for the digit just added. For example, the third digit gives
                    // length 3 and fills pwdBoxes[2].
                    pwdBoxes[lengthInputPwd -1].setBackgroundResource(com.ads.sdk.res.R.id.message_tv);
                    if(lengthInputPwd == 4){
                        // This point is reached only with box files picked, and that row is
                        // visible only when a saved password exists, so savedPwd is non-empty
                        // here.
                        if(TextUtils.equals(FileUtils.hashPassword(inputPwd), savedPwd)){
                            // On a match, the selection view comes back before clearing starts, so
                            // the loading dialog appears over it.
                            titleBar.initTitle(ClearData.this, "管理空间");
                            verifyLayout.setVisibility(View.INVISIBLE);
                            keyboard.hide();
                            clearLayout.setVisibility(View.VISIBLE);
                            clearData();
                        }else{
                            // On a mismatch the tip text and color change and the PIN row shakes.
                            // The listener's onAnimationEnd then restores the tip, empties all
                            // four boxes and resets inputPwd, so a new attempt can begin.
                            inputTip.setText(com.ads.sdk.res.R.string.tt_appdownloader_download_percent);
                            inputTip.setTextColor(getResources().getColor(com.ads.sdk.res.R.dimen.tt_video_cover_padding_horizon));
                            pwdLayout.startAnimation(shakeAnim);
                            shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    inputTip.setText(com.ads.sdk.res.R.string.tt_appdownloader_download_unknown_title);
                                    inputTip.setTextColor(getResources().getColor(com.ads.sdk.res.R.dimen.compat_button_padding_horizontal_material));
                                    pwdBoxes[0].setBackgroundResource(com.ads.sdk.res.R.id.media_actions);
                                    pwdBoxes[1].setBackgroundResource(com.ads.sdk.res.R.id.media_actions);
                                    pwdBoxes[2].setBackgroundResource(com.ads.sdk.res.R.id.media_actions);
                                    pwdBoxes[3].setBackgroundResource(com.ads.sdk.res.R.id.media_actions);
                                    inputPwd = "";
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                    }
                }
            }
            @Override
            public void onDelete() {
                // Delete on an empty entry does nothing. Otherwise the last filled box is reset
                // and the last digit dropped; for example "123" becomes "12" and pwdBoxes[2] is
                // reset.
                if(!TextUtils.isEmpty(inputPwd)){
                    int lengthInputPwd = inputPwd.length();
                    pwdBoxes[lengthInputPwd -1].setBackgroundResource(com.ads.sdk.res.R.id.media_actions);
                    inputPwd = inputPwd.substring(0, lengthInputPwd-1);
                }
            }
        });
    }

    private void initData(){
        savedPwd = FileUtils.readSavedPassword();
        // The shake animation is loaded once here and replayed on every failed attempt.
        shakeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        // Without a saved password the box option is hidden. boxFilesChecked then can never be set,
        // and verification never starts.
        if(TextUtils.isEmpty(savedPwd))
            clearBoxLayout.setVisibility(View.GONE);
    }
    private void initDialog(){
        // Back and outside touches cannot close the dialog, so it stays up until handleMessage
        // dismisses it after the deletion thread ends.
        loadingDialog = new DialogController(this);
        loadingDialog.createDialog(14, new DialogCallback() {

        });
        loadingDialog.startAnimation();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }
    private void finishPage(){
        ActivityNavigator.finishActivity(this);
    }


    @Override
    protected void initLayout() {
        setContentView(R.layout.aty_cleardata);
        initViews();
        initData();
        // The handler uses this activity as its callback, so message 1 sent from the worker thread
        // is delivered to handleMessage. It is bound to the thread that runs initLayout.
        handler =  new Handler(this);

    }
    private void clearData(){
        // The dialog is shown before the worker starts, so the screen is blocked for the whole
        // deletion.
        initDialog();
        new Thread(){
            @Override
            public void run(){
                if(appDataChecked){
                    // The parent of getFilesDir() is the app's own data directory. Every entry in
                    // it is deleted except those whose names start with "lib". listFiles can
                    // return null, and the check below skips that case.
                    File[] files = getFilesDir().getParentFile().listFiles();
                    if(files != null && files.length > 0){
                        for(int i=files.length-1; i>-1; i--){
                            // native libraries are kept
                            if(!files[i].getName().startsWith("lib")) {
                                Logger.debug("tag", "clear data :" + files[i].getPath());
                                FileUtils.deleteFile(files[i]);
                            }else{
                                Logger.debug("tag", "not clear data lib");
                            }
                        }
                    }
                }

                if(boxFilesChecked){
                    // Box files are removed by deleting the path returned by BoxFiles.getBoxDir.
                    FileUtils.deletePath(BoxFiles.getBoxDir());
                }
                // This message is sent whether or not anything was deleted, so the dialog is
                // always dismissed and the page closed.
                handler.sendEmptyMessage(1);
            };
        }.start();
    }

    @Override
    public boolean handleMessage(Message message){
        if(message.what == 1){
            loadingDialog.dismiss();
            // Preferences are cleared here on the main thread after the files are gone, and only
            // when app data was picked.
            if(appDataChecked)
                PrefsHelper.getInstance().clear();
            ToastUtil.getInstance().show("清除完成",0);
            finishPage();
        }
        // Returning false lets the Handler's own handleMessage run as well, which for a plain
        // Handler does nothing.
        return false;
    }

    @Override
    public void onBack() {
        // Back while the PIN panel is showing returns to the selection view without clearing
        // anything. Otherwise the page closes.
        if(verifyLayout.getVisibility() == View.VISIBLE){
            titleBar.initTitle(this, "管理空间");
            verifyLayout.setVisibility(View.INVISIBLE);
            keyboard.hide();
            clearLayout.setVisibility(View.VISIBLE);
        }else
            finishPage();
    }

    @Override
    public void onBackPressed(){
        // Mirrors onBack for the system back key. super.onBackPressed is not called, so leaving
        // always goes through finishPage.
        if(verifyLayout.getVisibility() == View.VISIBLE){
            titleBar.initTitle(this, "管理空间");
            verifyLayout.setVisibility(View.INVISIBLE);
            keyboard.hide();
            clearLayout.setVisibility(View.VISIBLE);
        }else
            finishPage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The global launch flag is set before super.onCreate runs.
        if (!AppConfig.appLaunched) {
            AppConfig.appLaunched = true;
        }
        super.onCreate(savedInstanceState);
    }

}
