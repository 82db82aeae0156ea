/*
 * Application subclass that, in onCreate, initializes UMExec, runs the call chain on a, and only
 * then publishes itself through getInstance(). init() is separate: it reads the channel from
 * manifest metadata into AppConfig.channel.
 */
package com.fc.share;

import aaa.aaa.bbb.um.UMExec;

import com.ads.core.XxApplication;
import com.b.a.a.a;
import com.fc.share.data.AppConfig;
import com.fc.share.util.FileUtils;

public class FcShareApp extends XxApplication {
    private static FcShareApp instance;

    public static FcShareApp getInstance(){
        return instance;
    }
    private void readChannel() {
        String channel = FileUtils.readMetaData(this, "UMENG_CHANNEL");
        FileUtils.readMetaData(this, "UMENG_APPKEY");
        // Keeps the channel from its fifth character on, so "abcdXYZ" becomes "XYZ". A null value,
        // or one shorter than four characters, throws here.
        AppConfig.channel = channel.substring(4);
    }

    public void init() {
        readChannel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UMExec.initUM(this);
        a.a().a(false).a(0).b(false).a();
        instance = this;
    }
}
