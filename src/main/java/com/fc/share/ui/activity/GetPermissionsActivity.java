/*
 * Shows one button that reopens the hotspot through ApManager, and closes the page once the
 * hotspot reports success. The button reads the stored hotspot password, builds the network name
 * and passes this activity as the ApListener. ApManager reports back through onApResult: code 0
 * leaves through onBack, and any other code shows a toast. onBack removes the listener before
 * finishing.
 */
package com.fc.share.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fc.share.ap.ApListener;
import com.fc.share.ap.ApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PrefsHelper;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

public class GetPermissionsActivity extends BaseActivity implements ApListener, ActionHandler {
    private ViewTitle titleBar;
    private Button toSetButton;
    private String password;
    private String apName;
    private void initViews(){
        titleBar = (ViewTitle) findViewById(R.id.viewTitle);
        titleBar.initTitle(this, "");
        toSetButton = (Button) findViewById(R.id.toSet);
    }
    private void initListeners(){
        toSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password comes from the "apPwd" preference and is empty if unset. The name
                // joins "K", headName, "-" and the encoded nick, so headName "3" with an encoded
                // nick "abc" gives "K3-abc".
                password = PrefsHelper.getInstance().getString("apPwd", "");
                apName = "K" + AppConfig.userInfo.headName + "-" + FileUtils.encode(AppConfig.userInfo.nick);
                ApManager.getInstance().openAp(apName, password, GetPermissionsActivity.this);
            }
        });
    }

    @Override
    public void onBack() {
        ApManager.getInstance().removeListener(this);
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onApStarting(){

    }

    @Override
    public void onApProgress(int state) {

    }

    @Override
    public void onApResult(int code, String name, String key) {
        if(code == 0){
            onBack();
        }else
            ToastUtil.getInstance().show("重启热点失败，请稍后重试", 0);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.aty_getpermission);
        initViews();
        initListeners();
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed runs first, then onBack removes this listener from ApManager.
        super.onBackPressed();
        onBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
