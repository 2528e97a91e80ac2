/*
 * Bar chart of a humidity history on a default scale of 0 to 100. It builds on DeviceCharView like
 * the consumption charts but reads HumidityHistory directly. setHumidityHistory sets the Y range
 * from the readings present, skipping missing items and adding one unit of headroom on each side.
 * It then sets X from the item count, picks the viewport and requests a redraw. The drawing hooks
 * read the same history and AXIS_* fields: item i is a bar over slot i+1, formatFloat appends a
 * percent sign, and the step is always 1.
 */
package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.lorriro.smartpad.devices.smartclim.HumidityHistory;
import com.lorriro.smartpad.devices.smartclim.HumidityHistoryItem;

public class NewHumidiView extends DeviceCharView {

    /**
     * Bars cover 5/8 to 11/8 of a slot past their offset, making them 0.75 wide and centred one
     * unit to the right.
     */
    private static final float MARGIN_LEFT = 5.0f / 8;

    private static final float MARGIN_RIGHT = 11.0f / 8;

    private static final int[] POW10 = {1, 10, 100, 1000, 10000, 100000, 1000000};

    private HumidityHistory mHumidityHistory;

    public NewHumidiView(Context context) {
        this(context, null, 0);
    }

    public NewHumidiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewHumidiView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, "00/00", "0000");
    }


    protected NewHumidiView(Context context, AttributeSet attrs, int defStyle, String maxXLabel, String maxYLabel) {
        super(context, attrs, defStyle, maxXLabel, maxYLabel);
    }

    /**
     * Humidity defaults: 25 X slots, Y from 0 to 100, margin 1; the step size stays 0.
     */
    @Override
    protected CharSetter getCharSetter() {
        CharSetter charSetter = new CharSetter();
        charSetter.setDefaultAxisMargin(1);
        charSetter.setDefaultAxisXMin(0);
        charSetter.setDefaultAxisXMax(25);

        charSetter.setDefaultAxisYMin(0);
        charSetter.setDefaultAxisYMax(100);
        return charSetter;
    }

    public void setHumidityHistory(HumidityHistory humidityHistory) {
        this.mHumidityHistory = humidityHistory;
        // The defaults are restored first, so a null history keeps every default range.
        AXIS_X_MIN = DEFAULT_AXIS_X_MIN;
        AXIS_X_MAX = DEFAULT_AXIS_X_MAX;
        AXIS_Y_MIN = DEFAULT_AXIS_Y_MIN;
        AXIS_Y_MAX = DEFAULT_AXIS_Y_MAX;
        if (mHumidityHistory != null) {
            int itemIdx = mHumidityHistory.firstItemWithHumidity();
            if (itemIdx != -1) {
                AXIS_Y_MIN = AXIS_Y_MAX = mHumidityHistory.getItem(itemIdx).getHumidity();
                for (int i = itemIdx + 1; i < mHumidityHistory.count(); i++) {
                    HumidityHistoryItem item = mHumidityHistory.getItem(i);
                    // Missing readings are left out of the range, so they cannot pull the minimum
                    // or maximum.
                    if (item.isHumidityMissing()) {
                        continue;
                    }
                    AXIS_Y_MIN = Math.min(AXIS_Y_MIN, item.getHumidity());
                    AXIS_Y_MAX = Math.max(AXIS_Y_MAX, item.getHumidity());
                }
                // Adds one unit below and above before rounding to the margin. For example, margin
                // 1 with readings from 42.3 to 67.8 gives a range of 41 to 69.
                AXIS_Y_MIN = (int) Math.floor((AXIS_Y_MIN - 1.0) / DEFAULT_AXIS_MARGIN) * DEFAULT_AXIS_MARGIN;
                AXIS_Y_MAX = (int) Math.ceil((AXIS_Y_MAX + 1.0) / DEFAULT_AXIS_MARGIN) * DEFAULT_AXIS_MARGIN;

            }
            AXIS_X_MIN = 0f;
            // One slot past the count, since item i sits at slot i+1.
            AXIS_X_MAX = (float) mHumidityHistory.count() + 1.0f;
        }
        // Shows the last X window of default width, ending at AXIS_X_MAX.
        this.mCurrentViewport = new RectF(
                Math.max(AXIS_X_MIN, AXIS_X_MAX - (DEFAULT_AXIS_X_MAX - DEFAULT_AXIS_X_MIN)),
                AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected boolean isDataAvailable() {
        return mHumidityHistory != null && mHumidityHistory.firstItemWithHumidity() != -1;
    }

    @Override
    protected void drawXLabels(Canvas canvas, int index) {
        // Stop k is slot k, which holds item k-1.
        drawXLabel(canvas, index, mHumidityHistory.getItem(mXStopsBuffer.stops.get(index).intValue() - 1).getDateString(), 1);
        drawXLabel(canvas, index, mHumidityHistory.getItem(mXStopsBuffer.stops.get(index).intValue() - 1).getTimeString(), 2);
    }

    @Override
    protected int formatFloat(char[] out, float val, int digits) {

        boolean negative = false;
        // Zero prints as a bare '0' without the percent sign.
        if (val == 0) {
            out[out.length - 1] = '0';
            return 1;
        }
        if (val < 0) {
            negative = true;
            val = -val;
        }

        if (digits > POW10.length) {
            digits = POW10.length - 1;
        }
        long lval = Math.round(val * POW10[digits]);

        // Characters are written from the end of out toward its start, after a trailing '%', and
        // charCount includes that sign. For example, 45 with 0 digits yields "45%" and returns 3.
        int index = out.length - 1;
        int charCount = 1;
        out[index--] = '%';

        while (lval != 0 || charCount < (digits + 1)) {
            int digit = (int) (lval % 10);
            lval = lval / 10;
            out[index--] = (char) (digit + '0');
            if (++charCount == digits) {
                out[index--] = '.';
                charCount++;
            }
        }
        if (negative) {
            out[index--] = '-';
            charCount++;
        }

        return charCount;
    }

    @Override
    protected int count() {
        return mHumidityHistory.count();
    }

    @Override
    protected float createStep(float minTemperature, float maxTemperature) {
        // Fixed step of one unit, whatever the range.
        return 1;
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
        // Rounds the visible Y bounds inward to whole numbers and keeps them within one margin
        // outside the defaults. For example, defaults of 0 to 100 with margin 1 allow at most -1
        // to 101.
        return (float) Math.max(DEFAULT_AXIS_Y_MIN - DEFAULT_AXIS_MARGIN, Math.ceil(viewportTop));
    }

    @Override
    protected float countMaxYValue(float viewportBottom) {
        return (float) Math.min(DEFAULT_AXIS_Y_MAX + DEFAULT_AXIS_MARGIN, Math.floor(viewportBottom));
    }

    @Override
    protected void drawCoulumne(Canvas canvas, int firstIdx, int index) {
        final HumidityHistoryItem item = mHumidityHistory.getItem(index);
        // Missing readings leave an empty slot. Each bar runs from the reading down to AXIS_Y_MIN.
        if (!item.isHumidityMissing()) {
            canvas.drawRect(
                    getDrawX(index - firstIdx + MARGIN_LEFT),
                    getDrawY(item.getHumidity()),
                    getDrawX(index - firstIdx + MARGIN_RIGHT),
                    getDrawY(AXIS_Y_MIN), mDataPaint);
        }
    }
}
