/*
 * Inflates the title layout into itself and wires the back view to the host's ActionHandler, which
 * initTitle or initTitleRes supplies together with the title text.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;

/**
 * A screen's title bar: a back arrow, which calls the host's ActionHandler, and the title.
 */
public class ViewTitle extends LinearLayout {
    private TextView titleText;
    private ActionHandler handler;

    public ViewTitle(Context context) {
        this(context, null);
    }

    public ViewTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_title, this);
        titleText = (TextView) findViewById(R.id.title_text);
        findViewById(R.id.title_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before initTitle the back view does nothing. Afterwards all three callbacks run
                // in order, each a no-op unless the host overrides it.
                if (handler != null) {
                    handler.onBack();
                    handler.exitPage();
                    handler.finishActivity();
                }
            }
        });
    }

    public void initTitle(ActionHandler handler, String title) {
        this.handler = handler;
        titleText.setText(title);
    }

    public void initTitleRes(ActionHandler handler, int titleRes) {
        // Resolves the string resource and passes it on to initTitle.
        initTitle(handler, getResources().getString(titleRes));
    }
}
