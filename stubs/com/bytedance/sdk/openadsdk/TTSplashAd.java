/*
 * Stand-in for the Pangle (Bytedance) ad SDK's splash ad: a plain placeholder view. Once a
 * listener is set, the ad is shown and its countdown ends once, after SHOW_MILLIS.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTSplashAd {
    public static final long SHOW_MILLIS = 3000;

    private final TextView view;

    TTSplashAd(Context context, String codeId) {
        view = placeholder(context, "AD " + codeId, 0xFF3F51B5);
    }

    /** The placeholder the stand-in's ads show: white text, centred on a plain colour. */
    static TextView placeholder(Context context, String text, int background) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(32);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(background);
        return view;
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(final AdInteractionListener listener) {
        // Here onAdShow comes as soon as the listener is set, and no taps or skips ever come. The
        // Pangle SDK reports onAdShow once the splash is displayed.
        listener.onAdShow(view, 1);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdTimeOver();
            }
        }, SHOW_MILLIS);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
