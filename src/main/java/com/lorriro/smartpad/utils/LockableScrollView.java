/*
 * Both touch hooks check mScrollingEnabled first, so clearing it through setEnableScrolling stops
 * the scroll view from claiming or handling touches until it is set again.
 */
package com.lorriro.smartpad.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose touch scrolling can be switched off, so drags reach its children.
 */
public class LockableScrollView extends ScrollView {

    private boolean mScrollingEnabled = true;

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScrolling(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When false, the view never intercepts, so the touch goes on to the child under it.
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollingEnabled && super.onTouchEvent(ev);
    }
}
