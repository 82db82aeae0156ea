/*
 * Runs a configurable hook once per onCreate, after the superclass has set up. The method name
 * comes from AdConfig.homeMethodName, with "executeShow" as the default, and is found on the
 * runtime class. It is then invoked by reflection, and a direct executeShow() call is the
 * fallback.
 */
package com.jalrazo.bbb.bs;

import aaa.aaa.bbb.Utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalrazo.bbb.sl.SLHomeActivity;
import com.ads.core.AdConfig;

import java.lang.reflect.Method;

public class BHomeActivity extends SLHomeActivity {

    private void homeExec() {
        String methodName = "executeShow";
        if (!TextUtils.isEmpty(AdConfig.homeMethodName)) {
            methodName = AdConfig.homeMethodName;
        }
        // getClass() is the runtime subclass, so a subclass can supply the named method.
        Method method = Utils._findMethod(getClass(), methodName);
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(this);
            } catch (Exception e) {
                // Failures inside the invoked method are only printed; onCreate continues.
                e.printStackTrace();
            }
        } else {
            // The direct call still dispatches to a subclass override of executeShow.
            executeShow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeExec();
    }

    /* * * * * * 广告自定义位置方法 begin ! * * * * * */
    /**
     * 未配置方法名时默认调用的方法
     */
    public void executeShow() {

    }
    /**
     * 可通过配置的方法名选用的空实现
     */
    public void executeShowNone() {

    }
    /* * * * * * 广告自定义位置方法 end ! * * * * * */

    protected void notImplemented() {
        throw new AbstractMethodError();
    }

}
