/*
 * Screen for linking an iPhone: it sets the layout and title, then passes the address view id and
 * the failure message id to startSharing from WebShareActivity.
 */
package com.fc.share.ui.activity.connect;

import com.fc.share.ui.activity.webtransfer.WebShareActivity;
import com.fc.share.ui.view.ViewTitle;
import com.feiniaokc.fc.R;

/**
 * 连接苹果手机: 打开热点并启动网页传文件的服务(WebRecvServer)，显示热点名、密码和网页地址;
 * 苹果手机用浏览器发来的文件与网页传文件收到的一样显示
 */
public class ConnectIosFriend extends WebShareActivity {

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_connect_ios);
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this, R.string.connect_ios_title);
        // setContentView runs first, so the layout holding the webAddress view is in place when
        // startSharing is called.
        startSharing(R.id.webAddress, R.string.transfer_connect_failed);
    }
}
