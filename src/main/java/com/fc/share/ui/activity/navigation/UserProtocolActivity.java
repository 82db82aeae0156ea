/*
 * Shows either the user agreement or the privacy policy, picked by the intent's "type" extra: 1,
 * which is also the default, picks the agreement, and any other value picks the policy.
 * initContent reads type before initViews and loadContent, since both choose by it. The text is
 * read from an asset file on a worker thread and then posted to a main-looper handler, which sets
 * it into the TextView.
 */
package com.fc.share.ui.activity.navigation;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.feiniaokc.fc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UserProtocolActivity extends BaseActivity implements ActionHandler {
    private ViewTitle viewTitle;
    private TextView contentView;

    private Handler handler;

    private int type;

    private void initViews() {
        viewTitle = (ViewTitle) findViewById(R.id.viewTitle);
        viewTitle.initTitle(this, type == 1 ? "用户协议" : "隐私政策");
        contentView = (TextView) findViewById(R.id.textView);
        // Bound to the main looper so that the text set posted from the worker thread runs on the
        // UI thread.
        handler = new Handler(getMainLooper());
    }

    private void loadContent() {
        new Thread() {
            private void showText(String text) {
                // Called only inside the handler post, so it runs on the main thread.
                contentView.setText(text);
            }

            @Override
            public void run() {
                super.run();
                // The asset file is picked by the same type test as the title.
                final String protocolText = readAsset(getApplicationContext(), type == 1 ? "fnck_userprotocol.txt" : "fnck_privacy.txt");
                handler.post(() ->
                        showText(protocolText)
                );
            }
        }.start();
    }

    /**
     * Reads line by line and adds "\n" after each line, so the result always ends with a newline.
     * If an IOException occurs, the text read so far is returned, and it may be empty.
     */
    public String readAsset(Context context, String filename) {
        StringBuilder result = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(filename)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_protocol);
        // Read before initViews and loadContent because both depend on it.
        type = getIntent().getIntExtra("type", 1);
        initViews();
        loadContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
