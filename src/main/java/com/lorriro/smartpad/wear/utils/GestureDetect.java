package com.lorriro.smartpad.wear.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a horizontal fling into a swipe: left to right is onSwipeRight, right to left is
 * onSwipeLeft. Other gestures are left to the view.
 */
public class GestureDetect extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final OnSwipeGestureListener mListener;

    public interface OnSwipeGestureListener {
        void onSwipeLeft();
        void onSwipeRight();
    }

    public GestureDetect(OnSwipeGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The platform passes no first event when the gesture began outside this view.
        if (e1 == null) {
            return false;
        }

        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        if (Math.abs(diffX) > Math.abs(diffY)
                && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD
                && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffX > 0) {
                mListener.onSwipeRight();
            } else {
                mListener.onSwipeLeft();
            }
            return true;
        }
        return false;
    }
}
