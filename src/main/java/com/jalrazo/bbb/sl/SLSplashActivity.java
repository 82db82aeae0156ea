package com.jalrazo.bbb.sl;

import android.os.Bundle;

import com.fc.share.base.BaseActivity;

/**
 * Empty shell over BaseActivity. initContent always throws, so it must not be reached.
 */
public class SLSplashActivity extends BaseActivity {
    protected void initContent() {
        throw new AbstractMethodError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
