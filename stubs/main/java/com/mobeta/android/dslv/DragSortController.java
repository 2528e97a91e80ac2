/*
 * Stand-in for com.mobeta.android.dslv.DragSortController, the touch handler of the drag-and-drop
 * ListView library (in the modified form the project used). Written from the project's callers:
 * set on a DragSortListView as touch listener and float view manager, it starts a drag when a
 * row's drag handle is long-pressed (ON_LONG_PRESS) and removes a row flung sideways (FLING_REMOVE).
 */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    /** Drag init mode: a long press on the drag handle starts the drag. */
    public static final int ON_LONG_PRESS = 2;
    /** Remove mode: a sideways fling on a row removes it. */
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mListView;
    private final GestureDetector mGestureDetector;

    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private boolean mSortEnabled = true;
    private int mDragInitMode;
    private int mRemoveMode;

    /** Adapter position of the row the gesture started on, -1 when none. */
    private int mHitPos = -1;
    /** The gesture started on the drag handle of that row. */
    private boolean mOnHandle;
    /** The gesture was a fling that removed a row. */
    private boolean mFlung;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
        mGestureDetector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (mHitPos >= 0 && mOnHandle && mSortEnabled && mDragInitMode == ON_LONG_PRESS) {
                    mListView.startDrag(mHitPos, (int) e.getY());
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mHitPos >= 0 && mRemoveEnabled && mRemoveMode == FLING_REMOVE && !mListView.isDragging()
                        && Math.abs(velocityX) > Math.abs(velocityY)) {
                    mFlung = true;
                    mListView.removeItem(mHitPos);
                    return true;
                }
                return false;
            }
        });
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mFlung = false;
            findHitRow((int) ev.getX(), (int) ev.getY());
        }
        mGestureDetector.onTouchEvent(ev);
        if (mListView.isDragging()) {
            if (action == MotionEvent.ACTION_MOVE) {
                mListView.dragTo((int) ev.getY());
            } else if (action == MotionEvent.ACTION_UP) {
                mListView.dragTo((int) ev.getY());
                mListView.stopDrag(true);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                mListView.stopDrag(false);
            }
            return true;
        }
        return mFlung;
    }

    /**
     * The float view is a picture of the dragged row.
     */
    @Override
    public View onCreateFloatView(int position) {
        View row = mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView floatView = new ImageView(mListView.getContext());
        floatView.setImageBitmap(bitmap);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }

    /**
     * Finds the item row under (x, y) and whether (x, y) is on its drag handle.
     */
    private void findHitRow(int x, int y) {
        mHitPos = -1;
        mOnHandle = false;
        int listPosition = mListView.pointToPosition(x, y);
        if (listPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        int position = listPosition - mListView.getHeaderViewsCount();
        if (position < 0 || position >= mListView.getItemCount()) {
            return;
        }
        mHitPos = position;
        View row = mListView.getChildAt(listPosition - mListView.getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle != null) {
            Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
            mListView.offsetDescendantRectToMyCoords(handle, bounds);
            mOnHandle = bounds.contains(x, y);
        }
    }
}
