/*
 * Saves AppConfig.clientInfo as JSON under "clientInfo" in preferences, opens MainActivity and
 * finishes the login screen. It needs clientInfo to be built first, as initClientInfo does.
 */
package com.fc.share.ui.activity.login;

import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.PrefsHelper;
import com.google.gson.Gson;

class GoToMainTask implements Runnable {
    
    final LoginActivity activity;
    
    GoToMainTask(LoginActivity a){
        activity=a;
    }

    @Override
    public void run() {
        // 储存用户信息
        String jsonString = new Gson().toJson(AppConfig.clientInfo).toString();
        PrefsHelper.getInstance().putString("clientInfo", jsonString);
        // 跳转至主页面
        ActivityNavigator.startActivity(activity, MainActivity.class, null);
        // Finishing after the start means Back from the main screen does not return here.
        activity.finish();
    }

}
