// A small stand-in for MPAndroidChart 2.x, written for this project. Not the real library: it
// holds only the members this app calls.
package com.github.mikephil.charting.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the chart's touch events into gestures for an OnChartGestureListener.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * MPAndroidChart's ChartGesture also has DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM and ROTATE, but this
     * stub drops them, so lastGesture only ever holds NONE, a tap, a long press or a fling.
     */
    public enum ChartGesture {
        NONE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    private final GestureDetector detector;
    private final OnChartGestureListener listener;
    private ChartGesture lastGesture = ChartGesture.NONE;

    public ChartTouchListener(Context context, OnChartGestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, this);
    }

    public boolean onTouch(MotionEvent me) {
        int action = me.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            listener.onChartGestureStart(me, lastGesture);
        }
        detector.onTouchEvent(me);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onChartGestureEnd(me, lastGesture);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        lastGesture = ChartGesture.LONG_PRESS;
        listener.onChartLongPressed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        lastGesture = ChartGesture.DOUBLE_TAP;
        listener.onChartDoubleTapped(e);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        lastGesture = ChartGesture.SINGLE_TAP;
        listener.onChartSingleTapped(e);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        lastGesture = ChartGesture.FLING;
        listener.onChartFling(e1, e2, velocityX, velocityY);
        return true;
    }
}
