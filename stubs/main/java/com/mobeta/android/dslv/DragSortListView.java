/*
 * Stand-in for com.mobeta.android.dslv.DragSortListView, a drag-and-drop ListView library, in the
 * modified form this project used (it has setDragStateListner / IDragStateListner, which no served
 * version has). Written from the project's callers: a DragSortController, set both as the float
 * view manager and as the touch listener, starts a drag or a fling-remove; the list moves the
 * dragged row's image with the finger, and on release tells the DropListener drop(from, to) in
 * adapter positions. A fling tells the RemoveListener remove(position). Every change of the drag
 * state goes to the IDragStateListner.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {
    /** Drag states passed to IDragStateListner.dragStateChange. */
    public static final int IDLE = 0;
    public static final int REMOVING = 1;
    public static final int DROPPING = 2;
    public static final int STOPPED = 3;
    public static final int DRAGGING = 4;

    public interface DropListener {
        /**
         * The item at adapter position from was dropped so that it ends up at position to.
         */
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface IDragStateListner {
        /**
         * @param state         one of IDLE, REMOVING, DROPPING, STOPPED, DRAGGING
         * @param floatPosition adapter position of the dragged (or removed) item's place in the list
         */
        void dragStateChange(int state, int floatPosition);
    }

    /**
     * Makes the view that follows the finger during a drag.
     */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private boolean mDragEnabled = true;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private FloatViewManager mFloatViewManager;
    private IDragStateListner mDragStateListner;
    private OnTouchListener mTouchListener;
    /** The touch listener took the current gesture: rows and the list itself were sent a cancel. */
    private boolean mGestureTaken;

    private int mDragState = IDLE;
    private int mSrcPos = -1;
    private int mFloatPos = -1;
    private View mFloatView;
    private int mFloatY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        mFloatViewManager = manager;
    }

    public void setDragStateListner(IDragStateListner listener) {
        mDragStateListner = listener;
    }

    /**
     * The touch listener sees every event of the list before its rows do, so a drag or a fling can
     * start on a row whose views take clicks. Once it returns true the rest of the gesture is its own.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mGestureTaken = false;
        }
        boolean handled = mTouchListener != null && mTouchListener.onTouch(this, ev);
        if (mGestureTaken) {
            return true;
        }
        if (handled) {
            mGestureTaken = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(0, mFloatY - mFloatView.getHeight() / 2);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }

    boolean isDragging() {
        return mDragState == DRAGGING;
    }

    /**
     * Starts dragging the item at the adapter position, with the finger at y.
     */
    void startDrag(int position, int y) {
        if (!mDragEnabled) {
            return;
        }
        mSrcPos = position;
        mFloatPos = position;
        mFloatY = y;
        if (mFloatViewManager != null) {
            mFloatView = mFloatViewManager.onCreateFloatView(position);
        }
        if (mFloatView != null) {
            mFloatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mFloatView.layout(0, 0, mFloatView.getMeasuredWidth(), mFloatView.getMeasuredHeight());
        }
        setDragState(DRAGGING);
        invalidate();
    }

    /**
     * Moves the dragged item with the finger: its place becomes the item under y.
     */
    void dragTo(int y) {
        mFloatY = y;
        int position = itemPositionAt(y);
        if (position != mFloatPos) {
            mFloatPos = position;
            setDragState(DRAGGING);
        }
        invalidate();
    }

    /**
     * Ends the drag. On a drop, the DropListener is told the move (when the item changed place).
     */
    void stopDrag(boolean drop) {
        if (mFloatView != null) {
            if (mFloatViewManager != null) {
                mFloatViewManager.onDestroyFloatView(mFloatView);
            }
            mFloatView = null;
        }
        if (drop) {
            setDragState(DROPPING);
            if (mDropListener != null && mSrcPos != mFloatPos) {
                mDropListener.drop(mSrcPos, mFloatPos);
            }
        } else {
            setDragState(STOPPED);
        }
        setDragState(IDLE);
        mSrcPos = -1;
        mFloatPos = -1;
        invalidate();
    }

    /**
     * Removes the item at the adapter position through the RemoveListener.
     */
    void removeItem(int position) {
        mFloatPos = position;
        setDragState(REMOVING);
        if (mRemoveListener != null) {
            mRemoveListener.remove(position);
        }
        setDragState(IDLE);
        mFloatPos = -1;
    }

    /**
     * Number of adapter items, without header and footer rows.
     */
    int getItemCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    /**
     * Adapter position of the item whose row is at y (the nearest item above or below when y is
     * outside the rows, or on a header or footer row).
     */
    private int itemPositionAt(int y) {
        int childCount = getChildCount();
        int listPosition = getFirstVisiblePosition() + childCount - 1;
        for (int i = 0; i < childCount; i++) {
            if (y < getChildAt(i).getBottom()) {
                listPosition = getFirstVisiblePosition() + i;
                break;
            }
        }
        int position = listPosition - getHeaderViewsCount();
        return Math.max(0, Math.min(position, getItemCount() - 1));
    }

    private void setDragState(int state) {
        mDragState = state;
        if (mDragStateListner != null) {
            mDragStateListner.dragStateChange(state, mFloatPos);
        }
    }
}
