/*
 * Draws a radar face, a filled disc with two rings, and rotates a gradient-filled quarter wedge
 * over it. A background ScanThread advances the angle, rebuilds rotateMatrix and calls
 * postInvalidate, and onDraw applies that matrix before drawing the wedge. Geometry comes from
 * onMeasure, or from resizeAndStart before the first measure. The running flag and the scanThread
 * reference together decide when a scan thread ends.
 */
package com.fc.share.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * 雷达扫描界面的自定义控件
 *
 */
public class ViewRadar extends View {

    //canvas default size
    private int size = 600;

    //是否继续扫描
    private volatile boolean running = false;

    //扫描角度
    private int angle = 0;

    //扫描角度步进
    private final int angleStep = 2;

    //扫面graph的画笔
    private Paint fillPaint, strokePaint, sweepPaint;

    //渐变色区域
    private Shader sweepShader;

    //中心点坐标
    private int center;

    /**
     * Square bounds for the sweep wedge, built in onMeasure and rebuilt in resizeAndStart from the
     * current size.
     */
    private RectF sweepRect;
    /**
     * Set by onMeasure. While it is false, onDraw draws nothing and resizeAndStart takes its size
     * argument.
     */
    private boolean measured;
    /**
     * Written by ScanThread on its own thread and read by onDraw on the UI thread.
     */
    private Matrix rotateMatrix = new Matrix();

    /**
     * Volatile because the ScanThread loop compares itself with this field. Setting the field to
     * null or to a newer thread makes the old loop end.
     */
    private volatile ScanThread scanThread;

    public ViewRadar(Context context) {
        super(context);
        init();
    }

    public ViewRadar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        initPaints();
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void initPaints() {
        //默认填充效果
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(1);
        fillPaint.setAntiAlias(true);//抗锯齿
        fillPaint.setStyle(Paint.Style.FILL);////用于填充，
        fillPaint.setColor(0xFF5E59A7);

        //“刻度”线画笔
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2);
        strokePaint.setAntiAlias(true);//抗锯齿
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(122, 117, 190));

        //Sweep paint
        sweepPaint = new Paint();
        sweepPaint.setStrokeWidth(2);
        sweepPaint.setColor(Color.rgb(122, 117, 190));
        sweepPaint.setAntiAlias(true);
    }


    /**
     * Starts only if no thread is recorded. stopScan clears the field, so a start after a stop
     * works.
     */
    public void startScan() {
        if (scanThread == null) {
            running = true;
            scanThread = new ScanThread();
            scanThread.start();
        }
    }

    public void resizeAndStart(int size) {

        if (!measured) {
            this.size = size;
            // Half the side: a size of 600 gives a center of 300, which serves as both coordinate
            // and radius.
            center = this.size >> 1;
        }

        sweepRect = new RectF(0, 0, this.size, this.size);
        sweepShader = new SweepGradient(center, center, 0, Color.rgb(122, 117, 190));
        running = true;
        sweepPaint.setShader(sweepShader);

        // Starts a new thread even if one is already running; the old one exits at its next check
        // because scanThread no longer refers to it.
        scanThread = new ScanThread();
        scanThread.start();
    }


    public void stopScan() {
        if (running) {
            // Thread.interrupted() only tests and clears the calling thread's own interrupt flag.
            // The scan thread stops because running becomes false and scanThread becomes null,
            // after at most one 15 ms sleep.
            Thread.interrupted();
            running = false;
            scanThread = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured) {
            if (canvas != null) {
                // With center 300, the disc has radius 300, the middle ring 150 and the outer ring
                // 299, so the 2 px outer stroke stays within the view.
                canvas.drawCircle(center, center, center, fillPaint);
                //middle
                canvas.drawCircle(center, center, center >> 1, strokePaint);
                //outer
                canvas.drawCircle(center, center, center - 1, strokePaint);
                //sweep
                canvas.concat(rotateMatrix);
                // Drawn after concat, so the 0 to 90 degree wedge and its sweep shader turn
                // together by the current angle.
                canvas.drawArc(sweepRect, 0, 90, true, sweepPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is used for size; the sweep bounds are a square with the width as its
        // side.
        size = getMeasuredWidth();
        center = size >> 1;
        sweepRect = new RectF(0, 0, size, size);
        sweepShader = new SweepGradient(center, center, 0, Color.rgb(122, 117, 190));
        sweepPaint.setShader(sweepShader);
        measured = true;
    }

    protected class ScanThread extends Thread {

        @Override
        public void run() {
            // Each step adds 2 degrees and then sleeps 15 ms, so a full turn takes at least 180 ×
            // 15 ms = 2.7 s. A thread that is no longer the view's scan thread (a later start
            // replaced it) ends too.
            while (running && scanThread == this) {
                angle += angleStep;
                // Wraps only above 360: 360 is kept and 362 becomes 2. Both 0 and 360 give the
                // same rotation.
                if (angle > 360) {
                    angle = angle % 360;
                }

                rotateMatrix.reset();
                rotateMatrix.postRotate(angle, center, center);

                postInvalidate();
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop keeps going until the flags
                    // end it.
                    e.printStackTrace();
                }
            }
        }
    }
}
