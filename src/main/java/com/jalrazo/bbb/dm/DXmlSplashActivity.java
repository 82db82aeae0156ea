package com.jalrazo.bbb.dm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ads.core.AdConfig;
import com.ads.core.XxSplashActivity;

import java.lang.reflect.Method;

/**
 * Splash that finds ad containers by view tag in the decor view, then moves on through a method
 * named in config.
 */
public class DXmlSplashActivity extends XxSplashActivity {
    private ViewGroup xxContainer; // 自己设置的广告容器(需要隐藏)

    /**
     * 查找包含xx配置的广告容器
     *
     * @param tag       要检索的tag
     */
    private final View findXxContainer(ViewGroup viewGroup, String tag) {
        // An empty tag never matches. The search is depth-first in child order and checks a view
        // before its descendants.
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (tag.equals(view.getTag())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                View found = findXxContainer((ViewGroup) view, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks up a no-argument method by name, walking superclasses up to but not including Object.
     * Returns null if none is found.
     */
    private Method xxFindMethod(Class cls, String name) {
        Method method = null;
        try {
            method = cls.getDeclaredMethod(name);
        } catch (Exception e) {
        }
        if (method == null) {
            if (cls.getSuperclass() != Object.class) {
                method = xxFindMethod(cls.getSuperclass(), name);
            }
        }
        return method;
    }

    public void execNextMethod() {
        String methodName = AdConfig.nextMethod;
        Log.e("TAG", "###xx: method=" + methodName);
        try {
            // A missing method gives null here, so setAccessible throws NullPointerException,
            // which is caught and printed below.
            Method method = xxFindMethod(getClass(), methodName);
            // This lets non-public methods be invoked.
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideAdContainer() {
        if (xxContainer != null) {
            xxContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void insertXx() {
        // Either container may be null if no view carries the tag.
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        // 自己设置的广告容器
        xxContainer = (ViewGroup) findXxContainer(parent, "xx_splash_layout");
        // 启动页广告容器
        ViewGroup container = (ViewGroup) findXxContainer(parent, "xx_splash");
        if (container != null) {
            // 设置启动页广告容器后调用_showSplashAd()显示广告
            set_adContainer(container);
            // 设置广告延时(ad.properties中的delay_millis)
            set_delayMillis(Integer.valueOf(AdConfig.delayMillis));
            _showSplashAd();
        }
    }

    @Override
    public void onNextMethod() {
        // Hide this container first so it does not stay visible while the next step runs.
        hideAdContainer();
        execNextMethod();
    }

    public void startHomeActivity() {
        Intent intent = new Intent();
        // 启动的类是配置中的主页类(home_name)
        intent.setClassName(getPackageName(), AdConfig.homeName);
        startActivity(intent);
        // 需要关闭Splash页
        finish();
    }

    protected void initContent() {
        throw new AbstractMethodError();
    }
}
