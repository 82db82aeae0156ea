/*
 * Shows a full-screen loading layer over a BaseActivity and animates an ImageView by swapping its
 * background through twelve resource values every 100 ms. show() adds the inflated layout to the
 * activity once and starts a Timer. The timer's thread posts the frame index to a Handler, which
 * sets the background on the thread that created the Handler. While the layer is shown, a touch
 * listener consumes touches. hide() stops the timer, hides the image and stops consuming touches,
 * but leaves the layout attached.
 */
package com.fc.share.ui.view;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrazo.aaa.a.R;
import com.fc.share.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingOverlay {

    //进度条的页面
    private ImageView animView;

    //是否加载浮层
    private boolean viewAdded;

    //是否触摸
    private boolean touchBlocked;

    //浮层所在的activity页面
    private BaseActivity activity;

    /**
     * Twelve entries, matching the index range 0 to 11 that the timer task cycles through.
     */
    private int[] frameResIds;

    //当前帧的序号
    private int frameIndex;

    private Timer timer;

    private Handler handler;

    public LoadingOverlay(BaseActivity activity) {
        this.activity = activity;

        initHandler();

        //加载浮层每一帧背景的资源ID
        frameResIds = new int[]{
                R.id.tt_native_video_play,
                R.id.tt_personalization_layout,
                R.id.tt_personalization_name,
                R.id.tt_playable_ad_close,
                R.id.tt_playable_ad_close_layout,
                R.id.tt_playable_ad_dislike,
                R.id.tt_playable_ad_mute,
                R.id.tt_playable_loading,
                R.id.tt_playable_pb_view,
                R.id.tt_native_video_titlebar,
                R.id.tt_negtive,
                R.id.tt_open_app_detail_layout
        };
    }

    /**
     * Handler() without a Looper binds to the looper of the thread that constructs it, so the
     * overlay has to be built on the UI thread for setBackgroundResource to run there. msg.what
     * carries the frame index.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (animView != null) {
                    animView.setBackgroundResource(frameResIds[msg.what]);
                }
            }
        };
    }

    //添加浮层的View
    private void addOverlayView() {
        View view = LayoutInflater.from(activity).inflate(com.feiniaokc.fc.R.layout.view_loading, null);

        //加载浮层的进度条页面
        animView = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.anim);

        //触摸事件的服务类
        ((RelativeLayout) view.findViewById(com.feiniaokc.fc.R.id.focuse)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //touchBlocked是否触摸
                if (touchBlocked) {
                    // Returning true consumes the event while touchBlocked is set; returning false
                    // leaves the event unhandled by this listener.
                    return true;
                } else {
                    return false;
                }
            }
        });

        //布局参数
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        activity.addContentView(view, params);
        // Guards show() so the layout is added to the activity only once; hide() never clears this
        // flag.
        viewAdded = true;
    }

    public void show() {
        if (!viewAdded) {
            addOverlayView();
        }
        touchBlocked = true;

        // Cancelling any earlier timer first keeps a single task posting frames when show() is
        // called twice in a row.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        //创建定时器
        timer = new Timer();

        //每隔100毫秒定时器执行一遍任务。
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // show() and hide() never reset frameIndex, so the animation resumes from the
                // frame where it stopped. After index 11 is sent the counter becomes 12 and wraps
                // to 0.
                handler.sendEmptyMessage(frameIndex);
                frameIndex++;
                if (frameIndex > 11) {
                    frameIndex = 0;
                }
            }
        }, 0, 100);

        animView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        touchBlocked = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (animView != null) {
            animView.setVisibility(View.INVISIBLE);
        }
    }

}
