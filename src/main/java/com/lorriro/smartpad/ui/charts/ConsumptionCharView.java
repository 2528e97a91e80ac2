/*
 * Abstract bar chart for a history of consumption-like items; subclasses choose the plotted number
 * through getValue. setConsumptionHistory stores the history, derives the Y range from the item
 * values and the X range from the item count, then sets the viewport and requests a redraw. The
 * drawing hooks later read the same history and the shared AXIS_* fields. Item i is drawn as a bar
 * over X slot i+1, so X stop k labels item k-1.
 */
package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.lorriro.smartpad.devices.smartwat.IHistory;
import com.lorriro.smartpad.devices.smartwat.IHistoryItem;

public abstract class ConsumptionCharView<E extends IHistoryItem, T extends IHistory<? extends E>> extends DeviceCharView {

    /**
     * Bars span from 5/8 to 11/8 of a slot past their offset, making them 0.75 wide and centred
     * one unit to the right. For example, offset 2 gives 2.625 to 3.375.
     */
    private static final float MARGIN_LEFT = 5.0f/ 8;
    private static final float MARGIN_RIGHT = 11.0f / 8;
    /**
     * Lower bound for AXIS_Y_MAX, so a history of all-zero values still yields a non-empty Y
     * range. CostConsumptionCharView.createStep tests for this exact value.
     */
    public static final float MIN_Y_VALUE = 0.0001f;
    /**
     * Powers of ten that subclasses' formatFloat uses to scale a value by its number of decimal
     * digits.
     */
    protected static final int[] POW10 = {1, 10, 100, 1000, 10000, 100000, 1000000};
    protected T mConsumptionHistory;

    public ConsumptionCharView(Context context) {
        this(context, null, 0);
    }

    public ConsumptionCharView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConsumptionCharView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, "00/00", "0000");
    }

    protected ConsumptionCharView(Context context, AttributeSet attrs, int defStyle, String maxXLabel,
                               String maxYLabel) {
        super(context, attrs, defStyle, maxXLabel, maxYLabel);
    }

    public void setConsumptionHistory(T consumptionHistory) {
        this.mConsumptionHistory = consumptionHistory;
        // The defaults are restored first. A null history therefore keeps every default range, and
        // one with no consumption keeps the default Y range.
        AXIS_X_MIN = DEFAULT_AXIS_X_MIN;
        AXIS_X_MAX = DEFAULT_AXIS_X_MAX;
        AXIS_Y_MIN = DEFAULT_AXIS_Y_MIN;
        AXIS_Y_MAX = DEFAULT_AXIS_Y_MAX;
        if (mConsumptionHistory != null) {
            int itemIdx = mConsumptionHistory.firstItemWithConsumption();
            if (itemIdx != -1) {
                // Seeds the minimum and maximum from the first item with consumption, then widens
                // them over every later item.
                AXIS_Y_MIN = AXIS_Y_MAX = getValue(getItem(itemIdx));
                for (int i = itemIdx + 1; i < mConsumptionHistory.count(); i++) {
                    E item = getItem(i);
                    AXIS_Y_MIN = Math.min(AXIS_Y_MIN, getValue(item));
                    AXIS_Y_MAX = Math.max(AXIS_Y_MAX, getValue(item));
                }
                // Rounds the minimum down to a multiple of the margin; for example, 3.7 with
                // margin 1 becomes 3.0.
                AXIS_Y_MIN = (int) Math.floor(AXIS_Y_MIN / DEFAULT_AXIS_MARGIN) * DEFAULT_AXIS_MARGIN;
                // getMaxLines also rounds AXIS_Y_MAX as a side effect. With margin 1, a maximum of
                // 0.034 becomes 0.04 and 123.4 becomes 124.
                AXIS_Y_MAX = getMaxLines() * DEFAULT_AXIS_MARGIN;
            }
            AXIS_X_MIN = 0.0f;
            // One slot past the count, since item i sits at slot i+1; 24 items give a range of 0
            // to 25.
            AXIS_X_MAX = (float) mConsumptionHistory.count() + 1.0f;
        }
        if (AXIS_Y_MAX < MIN_Y_VALUE) {
            AXIS_Y_MAX = MIN_Y_VALUE;
        }
        // Keeps the default X width and ends the window at the last slot. For example, 48 items
        // with defaults 0 to 25 show slots 24 to 49.
        this.mCurrentViewport = new RectF(
                Math.max(AXIS_X_MIN, AXIS_X_MAX - (DEFAULT_AXIS_X_MAX - DEFAULT_AXIS_X_MIN)),
                AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    protected float getMaxLines() {

        float maxLine;
        // Below 10, the maximum is rounded up to three, two or one decimals depending on its size,
        // and the line count stays fractional. From 10 upward, the line count itself is rounded
        // up.
        if (AXIS_Y_MAX < 10) {
            if (AXIS_Y_MAX < 0.01) {
                AXIS_Y_MAX = (float) Math.ceil(AXIS_Y_MAX * 1000) / 1000;// 3
            } else if (AXIS_Y_MAX < 0.1) {
                AXIS_Y_MAX = (float) Math.ceil(AXIS_Y_MAX * 100) / 100;// 2
            } else if (AXIS_Y_MAX < 10) {
                AXIS_Y_MAX = (float) Math.ceil(AXIS_Y_MAX * 10) / 10;// 1
            }
            maxLine = countMaxLi();
        } else {
            maxLine = (float) Math.ceil(countMaxLi());
        }
        return maxLine;
    }

    private float countMaxLi() {
        return (float) AXIS_Y_MAX / DEFAULT_AXIS_MARGIN;
    }

    protected abstract float getValue(E item);

    private E getItem(int itemIdx) {
        return mConsumptionHistory.getItem(itemIdx);
    }

    @Override
    protected boolean isDataAvailable() {
        return mConsumptionHistory != null && mConsumptionHistory.firstItemWithConsumption() != -1;
    }

    @Override
    protected void drawXLabels(Canvas canvas, int index) {
        // X stop values are slots, so stop k shows the date (argument 1) and the time (argument 2)
        // of item k-1.
        drawXLabel(canvas, index, getItem(mXStopsBuffer.stops.get(index).intValue() - 1).getDateString(), 1);
        drawXLabel(canvas, index, getItem(mXStopsBuffer.stops.get(index).intValue() - 1).getTimeString(), 2);
    }

    @Override
    protected int count() {
        return mConsumptionHistory.count();
    }

    @Override
    protected float getContentDrawY(int index) {
        return getDrawY(mYStopsBuffer.stops.get(index).floatValue());
    }

    @Override
    protected float getContentDrawX(int index) {
        return getDrawX(mXStopsBuffer.stops.get(index).intValue());
    }

    @Override
    protected float getContentAxisStopsX(float value) {
        return getDrawX(value);
    }

    @Override
    protected float getContentAxisStopsY(float value) {
        return getDrawY(value);
    }

    @Override
    protected float countMinYValue(float viewportTop) {
        return Math.max(DEFAULT_AXIS_Y_MIN - DEFAULT_AXIS_MARGIN, viewportTop);
    }

    @Override
    protected float countMaxYValue(float viewportBottom) {
        return Math.min(DEFAULT_AXIS_Y_MAX + DEFAULT_AXIS_MARGIN, viewportBottom);
    }

    @Override
    protected void drawCoulumne(Canvas canvas, int firstIdx, int index) {
        E item = getItem(index);
        // Items with missing consumption leave an empty slot. Each bar runs from its value down to
        // AXIS_Y_MIN and is positioned relative to the first drawn item.
        if (!item.isConsumptionMissing()) {
            canvas.drawRect(getDrawX(index - firstIdx + MARGIN_LEFT),
                    getDrawY(getValue(item)),
                    getDrawX(index - firstIdx + MARGIN_RIGHT),
                    getDrawY(AXIS_Y_MIN), mDataPaint);
        }
    }
}
