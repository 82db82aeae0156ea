package com.jalrazo.bbb.dm;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Every content-setting call is followed by the launcher ad layout inflated on top of the window,
 * filling it.
 */
public class DInsertSplashActivity extends DXmlSplashActivity {

    /**
     * Each call adds another overlay, so calling setContentView twice stacks two copies.
     */
    public void _addSplashLayout1() {
        // 在当前内容之上叠加启动页广告布局
        super.addContentView(View.inflate(this, getIdentifier("aaa_activity_launcher_ad", "layout"), null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    protected void initContent() {
        throw new AbstractMethodError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Returns 0 when the name is not in this package; inflating id 0 then throws.
     */
    public int getIdentifier(String resName, String defType) {
        return getResources().getIdentifier(resName, defType, this.getPackageName());
    }


    public int _dip(float dipValue) {
        // For example, 10 dip at density 2.0 gives 20 px,
        // and fractions are truncated.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, this.getResources().getDisplayMetrics());
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // The overlay is added through super.addContentView, so it does not re-enter this override
        // and recurse.
        super.addContentView(view, params);
        _addSplashLayout1();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        _addSplashLayout1();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        _addSplashLayout1();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        _addSplashLayout1();
    }
}
