/*
 * Side navigation panel inflated into this RelativeLayout. It shows the user's head image and
 * nickname, with badges for unread messages and an available update, and routes each menu row to
 * its screen. Profile and badge state come from AppConfig and are read again only when refresh()
 * is called. Navigation uses the MainActivity given through setData, so that must be set before
 * any row is clicked.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.MainActivity;
import com.fc.share.ui.activity.box.BoxPwdAuthActivity;
import com.fc.share.ui.activity.box.BoxPwdSetActivity;
import com.fc.share.ui.activity.navigation.AboutActivity;
import com.fc.share.ui.activity.navigation.AccountActivity;
import com.fc.share.ui.activity.navigation.HelpActivity;
import com.fc.share.ui.activity.navigation.InviteActivity;
import com.fc.share.ui.activity.navigation.MsgActivity;
import com.fc.share.ui.activity.navigation.SetActivity;
import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

public class ViewMainNavigation extends RelativeLayout {

    private ImageView msgTipImage;
    private ImageView newVersionTipImage;
    private CircularImageView headImage;
    private TextView nameText;
    private LinearLayout userLayout;

    private LinearLayout webShareLayout;
    private LinearLayout msgLayout;
    private LinearLayout inviteLayout;
    private LinearLayout boxLayout;
    private LinearLayout helpLayout;
    private LinearLayout updateLayout;
    private LinearLayout setLayout;
    private LinearLayout aboutLayout;

    private MainActivity activity;

    public ViewMainNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.aty_main_navigation, this);
        initViews();
    }

    /**
     * userInfo is dereferenced without a check, so it must exist whenever this runs. serverInfo
     * may be null, and then both badges are hidden.
     */
    private void updateUserInfo() {
        FileUtils.setHeadImage(AppConfig.userInfo.headName, headImage);
        nameText.setText(AppConfig.userInfo.nick);

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so the row does not
        // shift when the badge toggles.
        if ((AppConfig.serverInfo != null) && (AppConfig.serverInfo.unReadMessageNum > 0)) {
            msgTipImage.setVisibility(View.VISIBLE);
        } else {
            msgTipImage.setVisibility(View.INVISIBLE);
        }

        if ((AppConfig.serverInfo != null) && (AppConfig.serverInfo.updateInfo != null)) {
            // The update badge depends only on updateInfo being non-null, not on anything inside
            // it.
            newVersionTipImage.setVisibility(VISIBLE);
        } else {
            newVersionTipImage.setVisibility(INVISIBLE);
        }
    }

    private void initViews() {
        msgTipImage = (ImageView) findViewById(R.id.msgTip);
        newVersionTipImage = (ImageView) findViewById(R.id.newVersionTip);
        userLayout = (LinearLayout) findViewById(R.id.userLL);
        webShareLayout = (LinearLayout) findViewById(R.id.main_webshare);
        msgLayout = (LinearLayout) findViewById(R.id.main_msg);
        inviteLayout = (LinearLayout) findViewById(R.id.main_invite);
        boxLayout = (LinearLayout) findViewById(R.id.main_box);
        helpLayout = (LinearLayout) findViewById(R.id.main_help);
        updateLayout = (LinearLayout) findViewById(R.id.main_update);
        setLayout = (LinearLayout) findViewById(R.id.main_set);
        aboutLayout = (LinearLayout) findViewById(R.id.main_about);


        // One listener instance serves every row and branches on the clicked view's id.
        NavigationClickListener clickListener = new NavigationClickListener();
        userLayout.setOnClickListener(clickListener);
        webShareLayout.setOnClickListener(clickListener);
        msgLayout.setOnClickListener(clickListener);
        inviteLayout.setOnClickListener(clickListener);
        boxLayout.setOnClickListener(clickListener);
        helpLayout.setOnClickListener(clickListener);
        updateLayout.setOnClickListener(clickListener);
        setLayout.setOnClickListener(clickListener);
        aboutLayout.setOnClickListener(clickListener);

        // These are looked up before updateUserInfo, which writes to both; calling it above these
        // lines would dereference null fields.
        headImage = (CircularImageView) findViewById(R.id.head);
        nameText = (TextView) findViewById(R.id.name);
        updateUserInfo();
    }

    /**
     * Re-reads AppConfig so the profile and both badges reflect changes made since construction.
     */
    public void refresh(){
        updateUserInfo();
    }

    class NavigationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_msg:
                    ActivityNavigator.startActivity(activity, MsgActivity.class, null);
                    // The badge is hidden at once; a later refresh() shows it again if serverInfo
                    // still reports unread messages.
                    msgTipImage.setVisibility(View.INVISIBLE);
                    break;
                case R.id.main_box:
                    Bundle b = new Bundle();
                    b.putInt("from", 1);

                    // A null or empty saved password means none is set yet, so the set screen
                    // opens; otherwise the auth screen opens. Both screens get from=1.
                    String pwd = FileUtils.readSavedPassword();
                    if (TextUtils.isEmpty(pwd)) {
                        ActivityNavigator.startActivity(activity, BoxPwdSetActivity.class, b);
                    } else {
                        ActivityNavigator.startActivity(activity, BoxPwdAuthActivity.class, b);
                    }
                    break;
                case R.id.userLL:
                    ActivityNavigator.startActivityForResult(activity, AccountActivity.class, 2, null);
                    break;
                case R.id.main_invite:
                    ActivityNavigator.startActivity(activity, InviteActivity.class, null);
                    break;
                case R.id.main_help:
                    ActivityNavigator.startActivity(activity, HelpActivity.class, null);
                    break;
                case R.id.main_set:
                    ActivityNavigator.startActivity(activity, SetActivity.class, null);
                    break;
                case R.id.main_about:
                    ActivityNavigator.startActivity(activity, AboutActivity.class, null);
                    break;
                case R.id.main_update:
                    // This row only shows the latest_version toast; updateInfo is not consulted
                    // here.
                    ToastUtil.getInstance().show(R.string.latest_version, Toast.LENGTH_SHORT);
                    break;
                case R.id.main_webshare:
                    ActivityNavigator.startActivity(activity, WebShareActivity.class, null);
                    break;
            }
        }

    }

    /**
     * Until this is called, activity is null and every navigation call receives null.
     */
    public void setData(MainActivity activity) {
        this.activity = activity;
    }

}
