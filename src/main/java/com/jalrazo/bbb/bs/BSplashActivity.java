/*
 * Runs a configurable hook after every content change. The hook follows each setContentView
 * overload and addContentView, which call super first and then insertXxExec. That method takes its
 * name from AdConfig.splashMethodName, defaulting to "insertXx", finds it on the runtime class and
 * invokes it by reflection, falling back to calling insertXx() directly. An activity that sets or
 * adds content twice runs the hook twice.
 */
package com.jalrazo.bbb.bs;

import aaa.aaa.bbb.Utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.jalrazo.bbb.sl.SLSplashActivity;
import com.ads.core.AdConfig;

import java.lang.reflect.Method;

public class BSplashActivity extends SLSplashActivity {

    private void insertXxExec() {
        String methodName = "insertXx";
        if (!TextUtils.isEmpty(AdConfig.splashMethodName)) {
            methodName = AdConfig.splashMethodName;
        }
        // Looking up on getClass() lets subclasses provide the configured method; a lookup miss
        // falls back to insertXx rather than failing.
        Method method = Utils._findMethod(getClass(), methodName);
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(this);
            } catch (Exception e) {
                // Exceptions from the hook are printed and swallowed, so the content call that
                // triggered it still returns normally.
                e.printStackTrace();
            }
        } else {
            insertXx();
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
        insertXxExec();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No hook runs here; it runs only from the content-setting methods.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        insertXxExec();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        insertXxExec();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        insertXxExec();
    }

    /* * * * * * 广告自定义位置方法 begin ! * * * * * */
    public void onNextMethod() {

    }

    /**
     * 设置布局后，未配置方法名时默认调用的方法
     */
    public void insertXx() {

    }
    /**
     * 可通过配置的方法名选用的空实现
     */
    public void insertXxNone() {

    }
    /* * * * * * 广告自定义位置方法 end ! * * * * * */

    protected void notImplemented() {
        // Any caller gets an AbstractMethodError.
        throw new AbstractMethodError();
    }

}
