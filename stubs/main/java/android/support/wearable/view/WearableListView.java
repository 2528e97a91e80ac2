/*
 * Stand-in for android.support.wearable.view.WearableListView of the Wear support library (not
 * served by any package repository). Written from the project's callers: a vertical list of the
 * recyclerview-v7 RecyclerView whose items can each be scrolled to the middle of the screen. The item
 * nearest the middle is the central one: items implementing OnCenterProximityListener are told
 * whether they are central, and OnScrollListeners hear when the central position changes. After a
 * scroll the central item snaps to the middle. A tap on an item clicks it and calls
 * ClickListener.onClick with its holder; a tap above the first item calls onTopEmptyRegionClick.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends RecyclerView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        /**
         * @param scroll pixels scrolled since the last call
         */
        void onScroll(int scroll);

        /**
         * @param scroll pixels scrolled from the top of the list
         */
        void onAbsoluteScrollChange(int scroll);

        /**
         * @param scrollState one of RecyclerView's SCROLL_STATE_ values
         */
        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private final GestureDetector mGestureDetector;
    private ClickListener mClickListener;
    private int mCentralPosition = NO_POSITION;
    /** A position scrolled to before the first layout: it is the one centred once the items are laid out. */
    private int mRequestedPosition = NO_POSITION;

    /**
     * Set on every item view: it calls the ClickListener with the item's holder.
     */
    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                mClickListener.onClick((ViewHolder) getChildViewHolder(view));
            }
        }
    };

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        // The padding that lets the first and last items reach the middle stays drawable.
        setClipToPadding(false);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    child.performClick();
                } else if (mClickListener != null && getChildCount() > 0 && e.getY() < getChildAt(0).getTop()
                        && getChildAdapterPosition(getChildAt(0)) == 0) {
                    mClickListener.onTopEmptyRegionClick();
                }
                return false;
            }
        });

        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Touches on the item fall through to the list, which turns a tap into a click.
                view.setOnClickListener(mItemClickListener);
                view.setClickable(false);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int offset = computeVerticalScrollOffset();
                for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
                    listener.onScroll(dy);
                    listener.onAbsoluteScrollChange(offset);
                }
                // A layout reports a scroll of 0; onLayout finds the central item then.
                if (dy != 0) {
                    updateCentralPosition(true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
                    listener.onScrollStateChanged(newState);
                }
                if (newState == SCROLL_STATE_IDLE) {
                    View central = findCentralChild();
                    if (central != null) {
                        int offset = (central.getTop() + central.getBottom()) / 2 - getHeight() / 2;
                        // Only as far as the list can go, so a snap never repeats at an end.
                        if (offset != 0 && canScrollVertically(offset)) {
                            smoothScrollBy(0, offset);
                        }
                    }
                }
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        mCentralPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int position) {
        mRequestedPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Top and bottom padding of half the screen less half an item: the first and the last
        // item can reach the middle, and scrollToPosition puts the item in the middle.
        if (getChildCount() > 0) {
            int padding = Math.max(0, (getHeight() - getChildAt(0).getHeight()) / 2);
            if (padding != getPaddingTop() || padding != getPaddingBottom()) {
                // The items are laid out again at once, the central one (the one asked for, else the
                // first one before any) in the middle.
                int position = mRequestedPosition != NO_POSITION ? mRequestedPosition
                        : mCentralPosition != NO_POSITION ? mCentralPosition : getChildAdapterPosition(getChildAt(0));
                setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                super.onLayout(changed, l, t, r, b);
            }
            mRequestedPosition = NO_POSITION;
        }
        updateCentralPosition(false);
    }

    /**
     * The child whose middle is nearest the middle of the list, or null when there is no child.
     */
    private View findCentralChild() {
        int middle = getHeight() / 2;
        View central = null;
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - middle);
            if (distance < nearest) {
                nearest = distance;
                central = child;
            }
        }
        return central;
    }

    private void updateCentralPosition(boolean animate) {
        View central = findCentralChild();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                if (child == central) {
                    ((OnCenterProximityListener) child).onCenterPosition(animate);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(animate);
                }
            }
        }
        int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
        if (position != NO_POSITION && position != mCentralPosition) {
            mCentralPosition = position;
            for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
                listener.onCentralPositionChanged(position);
            }
        }
    }
}
