/*
 * Feeds a temperature history to the DeviceCharView base as a line chart. The overrides supply the
 * item count, labels, value formatting and a drawing for each item, while updateViewport sets the
 * axis ranges and the visible window. Both setters rerun updateViewport, because the y range is
 * computed in the display unit from the current readings. Items sit one x unit apart starting at x
 * = 1, so label code turns an x stop back into an item index by subtracting one.
 */
package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lorriro.smartpad.utils.TemperatureUtils;

import java.util.Locale;

/**
 * Temperature line chart. Readings come in Celsius and are drawn in the unit set with
 * setTemperatureHistoryUnit; missing readings break the line.
 */
public class TemperatureHistoryView extends DeviceCharView {

    private static final float POINT_RADIUS_DP = 3;

    private ITemperatureHistory mTemperatureHistory;

    private int mTemperatureHistoryUnit = TemperatureUtils.TEMPERATURE_UNIT_CELSIUS;

    private final float mPointRadius;

    public TemperatureHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, "00/00", "-00.0\u00B0");
        mPointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POINT_RADIUS_DP,
                getResources().getDisplayMetrics());
    }

    /**
     * Defaults in Celsius: 24 items, and 0..30 degrees while there is no reading.
     */
    @Override
    protected CharSetter getCharSetter() {
        CharSetter charSetter = new CharSetter();
        charSetter.setDefaultAxisMargin(1);
        charSetter.setDefaultAxisXMin(0);
        charSetter.setDefaultAxisXMax(ITemperatureHistory.MAX_ITEMS + 1);

        charSetter.setDefaultAxisYMin(0);
        charSetter.setDefaultAxisYMax(30);
        return charSetter;
    }

    /**
     * Null clears the chart.
     */
    public void setTemperatureHistory(ITemperatureHistory temperatureHistory) {
        mTemperatureHistory = temperatureHistory;
        updateViewport();
    }

    /**
     * One of TemperatureUtils.TEMPERATURE_UNIT_CELSIUS or TEMPERATURE_UNIT_FAHRENHEIT.
     */
    public void setTemperatureHistoryUnit(int temperatureHistoryUnit) {
        mTemperatureHistoryUnit = temperatureHistoryUnit;
        updateViewport();
    }

    private void updateViewport() {
        // Starts from the defaults, with the y bounds converted to the display unit and widened to
        // whole degrees.
        AXIS_X_MIN = DEFAULT_AXIS_X_MIN;
        AXIS_X_MAX = DEFAULT_AXIS_X_MAX;
        AXIS_Y_MIN = (float) Math.floor(toUnit(DEFAULT_AXIS_Y_MIN));
        AXIS_Y_MAX = (float) Math.ceil(toUnit(DEFAULT_AXIS_Y_MAX));
        if (mTemperatureHistory != null) {
            int itemIdx = mTemperatureHistory.firstItemWithTemperature();
            if (itemIdx != ITemperatureHistory.HISTORY_MISSING) {
                // Seeds both bounds with the first present reading, so missing readings never
                // count.
                AXIS_Y_MIN = AXIS_Y_MAX = getTemperature(mTemperatureHistory.getItem(itemIdx));
                for (int i = itemIdx + 1; i < mTemperatureHistory.count(); i++) {
                    ITemperatureHistoryItem item = mTemperatureHistory.getItem(i);
                    if (!item.isTemperatureMissing()) {
                        AXIS_Y_MIN = Math.min(AXIS_Y_MIN, getTemperature(item));
                        AXIS_Y_MAX = Math.max(AXIS_Y_MAX, getTemperature(item));
                    }
                }
                // One degree of room on each side, snapped to the margin: 21.4..23.8 gives 20..25.
                AXIS_Y_MIN = (int) Math.floor((AXIS_Y_MIN - 1.0) / DEFAULT_AXIS_MARGIN) * DEFAULT_AXIS_MARGIN;
                AXIS_Y_MAX = (int) Math.ceil((AXIS_Y_MAX + 1.0) / DEFAULT_AXIS_MARGIN) * DEFAULT_AXIS_MARGIN;
            }
            AXIS_X_MIN = 0f;
            // With a history, the x range spans every item plus one unit of room at each end, even
            // when all readings are missing.
            AXIS_X_MAX = (float) mTemperatureHistory.count() + 1.0f;
        }
        // Shows the latest window of the default width. 50 items give x 0..51, and a default range
        // of 0..25 makes the window 26..51; with 10 items, 11 - 25 falls below 0, so the window
        // starts at 0.
        this.mCurrentViewport = new RectF(
                Math.max(AXIS_X_MIN, AXIS_X_MAX - (DEFAULT_AXIS_X_MAX - DEFAULT_AXIS_X_MIN)),
                AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private float getTemperature(ITemperatureHistoryItem item) {
        return toUnit(item.getTemperature());
    }

    private float toUnit(float celsius) {
        return TemperatureUtils.convertTemperatureFromCelsius(celsius, mTemperatureHistoryUnit);
    }

    @Override
    protected boolean isDataAvailable() {
        return mTemperatureHistory != null
                && mTemperatureHistory.firstItemWithTemperature() != ITemperatureHistory.HISTORY_MISSING;
    }

    @Override
    protected void drawXLabels(Canvas canvas, int index) {
        drawXLabel(canvas, index, mTemperatureHistory.getItem(mXStopsBuffer.stops.get(index).intValue() - 1).getDateString(), 1);
        drawXLabel(canvas, index, mTemperatureHistory.getItem(mXStopsBuffer.stops.get(index).intValue() - 1).getTimeString(), 2);
    }

    /**
     * Value with the given decimals and a degree sign, for example "21°".
     */
    @Override
    protected int formatFloat(char[] out, float val, int digits) {
        // The default locale decides the decimal separator, so 21.5 may read as 21,5°.
        String text = String.format(Locale.getDefault(), "%." + digits + "f\u00B0", val);
        // Copies the text to the end of out, right aligned; the return value tells how many
        // trailing chars hold it, and a buffer shorter than the text throws.
        text.getChars(0, text.length(), out, out.length - text.length());
        return text.length();
    }

    @Override
    protected int count() {
        return mTemperatureHistory.count();
    }

    @Override
    protected float createStep(float minTemperature, float maxTemperature) {
        // One y stop per degree of the display unit, whatever the range.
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
        // Y values are already in display units, so the viewport bounds are returned unchanged.
        return viewportTop;
    }

    @Override
    protected float countMaxYValue(float viewportBottom) {
        return viewportBottom;
    }

    /**
     * A dot for the reading, joined to the previous reading when that one is not missing.
     */
    @Override
    protected void drawCoulumne(Canvas canvas, int firstIdx, int index) {
        final ITemperatureHistoryItem item = mTemperatureHistory.getItem(index);
        if (!item.isTemperatureMissing()) {
            // Positions count from firstIdx: the first item drawn sits at x 1 and its predecessor
            // at x 0.
            final float x = getDrawX(index - firstIdx + 1);
            final float y = getDrawY(getTemperature(item));
            // Index 0 has no previous reading; for firstIdx above 0, the first item's line comes
            // in from x 0.
            if (index > 0) {
                final ITemperatureHistoryItem previous = mTemperatureHistory.getItem(index - 1);
                if (!previous.isTemperatureMissing()) {
                    canvas.drawLine(getDrawX(index - firstIdx), getDrawY(getTemperature(previous)), x, y, mDataPaint);
                }
            }
            // The dot is drawn after the line so that it covers the line's end.
            canvas.drawCircle(x, y, mPointRadius, mDataPaint);
        }
    }
}
