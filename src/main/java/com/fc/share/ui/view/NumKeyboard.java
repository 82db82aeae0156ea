/*
 * Builds a ten-digit on-screen keypad with a delete key and attaches it to the activity's content
 * at full size when constructed. Digit taps go to the KeyboardListener as strings, and the back
 * key calls onDelete.
 */
package com.fc.share.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.share.base.BaseActivity;
import com.feiniaokc.fc.R;

public class NumKeyboard {

    private BaseActivity activity;
    private RelativeLayout keyboardLayout;

    private TextView[] numberViews;
    private int[] numberIds={R.id.num_0,R.id.num_1,R.id.num_2,R.id.num_3,R.id.num_4,R.id.num_5,
    R.id.num_6,R.id.num_7,R.id.num_8,R.id.num_9};
    private ImageView backImage;

    /**
     * Called from the click handlers with no null check, so the constructor must be given a
     * non-null listener.
     */
    private KeyboardListener listener;

    public NumKeyboard(BaseActivity activity, KeyboardListener listener) {
        this.activity=activity;
        this.listener=listener;
        initViews();
    }

    private void initViews() {
        View view = View.inflate(activity, R.layout.view_num_keyboard, null);
        keyboardLayout= (RelativeLayout) view.findViewById(R.id.rl);
        // Only this inner layout is toggled by show(), hide() and isShowing(). The inflated root
        // stays attached from construction on, with this layout starting hidden.
        keyboardLayout.setVisibility(View.GONE);
        backImage= (ImageView) view.findViewById(R.id.num_back);
        numberViews=new TextView[10];
        for (int i=0;i<10;i++){
            // numberIds lists num_0 to num_9 in order, so index i holds the key for digit i, which
            // the tag set below relies on.
            numberViews[i]=(TextView)view.findViewById(numberIds[i]);
            // The tag holds the digit as a string, so a tap on key 7 calls onInput("7").
            numberViews[i].setTag(""+i);
            numberViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInput(v.getTag().toString());
                }
            });
        }
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        activity.addContentView(view, params);
    }

    public void show() {
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; both the GONE set by hide() and INVISIBLE read as
        // hidden.
        return keyboardLayout.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        keyboardLayout.setVisibility(View.GONE);
    }
}
