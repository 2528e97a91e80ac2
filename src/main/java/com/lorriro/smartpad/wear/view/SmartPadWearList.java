/*
 * A wearable list that turns a left swipe into a callback carrying the position of the item
 * currently centred in the list. Swipe detection is set up only when the hosting context
 * implements the swipe listener; a scroll listener keeps the centre position current. A right
 * swipe is not handled by the list and is passed on to the hosting context.
 */
package com.lorriro.smartpad.wear.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorriro.smartpad.wear.utils.GestureDetect;

public class SmartPadWearList extends WearableListView implements GestureDetect.OnSwipeGestureListener {

    private GestureDetectorCompat mDetector;
    private OnItemSwipeListener mOnItemSwipeListener;
    /**
     * Updated by the scroll listener whenever the central item changes, and read when a left swipe
     * arrives.
     */
    private int mCeneterPostion;

    public SmartPadWearList(Context context) {
        super(context);
        init();
    }

    public SmartPadWearList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartPadWearList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        if(getContext() instanceof GestureDetect.OnSwipeGestureListener){
            // The detector gets this list as its listener, so swipes reach onSwipeLeft and
            // onSwipeRight here.
            mDetector = new GestureDetectorCompat(getContext(), new GestureDetect(this));
        }
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(int i) {

            }

            @Override
            public void onAbsoluteScrollChange(int i) {

            }

            @Override
            public void onScrollStateChanged(int i) {

            }

            @Override
            public void onCentralPositionChanged(int i) {
                mCeneterPostion = i;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any exception during touch handling is swallowed and reported as an unhandled event.
        try {
            // The swipe detector only exists when the hosting context listens for swipes
            if (this.mDetector != null && this.mDetector.onTouchEvent(event)) {
                return true;
            }
            // Touches the detector does not consume still go to normal list scrolling.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onSwipeLeft() {
        // Reports whichever item was last centred, which is 0 until the list first reports a
        // central position.
        onItemSwipe(mCeneterPostion);
    }

    public void setOnItemSwipeListener(OnItemSwipeListener onItemSwipeListener) {
        mOnItemSwipeListener = onItemSwipeListener;
    }

    protected void onItemSwipe(int position){
        // With no listener registered, a left swipe does nothing.
        if(mOnItemSwipeListener != null)
            mOnItemSwipeListener.onItemSwipe(position);
    }

    @Override
    public void onSwipeRight() {
        ((GestureDetect.OnSwipeGestureListener)getContext()).onSwipeRight();
    }

    public interface OnItemSwipeListener {
        void onItemSwipe(int position);
    }
}
