package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lorriro.smartpad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the history charts. Maps the values of mCurrentViewport (left..right for x, top..bottom
 * for y, top being the smaller y value) onto the content rect, draws the axes, a horizontal grid
 * line with a label for each y stop, the x labels from the subclass and one column per visible
 * item. Item n is centred on x = n + 1.
 */
public abstract class DeviceCharView extends View {

    private static final float LABEL_TEXT_SIZE_SP = 12;
    private static final float LABEL_SEPARATION_DP = 4;
    private static final float AXIS_THICKNESS_DP = 1;
    private static final float DATA_THICKNESS_DP = 2;
    /**
     * Y labels are kept at least two label heights apart, so a step that would give more lines
     * is multiplied by 2, 5, 10, 20 and so on until they fit.
     */
    private static final int[] STEP_MULTIPLIERS = {1, 2, 5};
    private static final int LABEL_BUFFER_SIZE = 100;

    protected final float DEFAULT_AXIS_X_MIN;
    protected final float DEFAULT_AXIS_X_MAX;
    protected final float DEFAULT_AXIS_Y_MIN;
    protected final float DEFAULT_AXIS_Y_MAX;
    protected final float DEFAULT_AXIS_MARGIN;

    protected float AXIS_X_MIN;
    protected float AXIS_X_MAX;
    protected float AXIS_Y_MIN;
    protected float AXIS_Y_MAX;

    protected RectF mCurrentViewport;
    protected Paint mDataPaint;

    protected final AxisStops mXStopsBuffer = new AxisStops();
    protected final AxisStops mYStopsBuffer = new AxisStops();

    private final Rect mContentRect = new Rect();
    private final char[] mLabelBuffer = new char[LABEL_BUFFER_SIZE];

    private final Paint mAxisPaint;
    private final Paint mGridPaint;
    private final Paint mXLabelPaint;
    private final Paint mYLabelPaint;

    private final float mLabelSeparation;
    private final float mMaxXLabelWidth;
    private final float mMaxYLabelWidth;
    private final int mLabelHeight;

    protected DeviceCharView(Context context, AttributeSet attrs, int defStyle, String maxXLabel, String maxYLabel) {
        super(context, attrs, defStyle);

        final CharSetter charSetter = getCharSetter();
        DEFAULT_AXIS_X_MIN = charSetter.getDefaultAxisXMin();
        DEFAULT_AXIS_X_MAX = charSetter.getDefaultAxisXMax();
        DEFAULT_AXIS_Y_MIN = charSetter.getDefaultAxisYMin();
        DEFAULT_AXIS_Y_MAX = charSetter.getDefaultAxisYMax();
        DEFAULT_AXIS_MARGIN = charSetter.getDefaultAxisMargin();

        AXIS_X_MIN = DEFAULT_AXIS_X_MIN;
        AXIS_X_MAX = DEFAULT_AXIS_X_MAX;
        AXIS_Y_MIN = DEFAULT_AXIS_Y_MIN;
        AXIS_Y_MAX = DEFAULT_AXIS_Y_MAX;
        mCurrentViewport = new RectF(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);

        mLabelSeparation = dpToPx(LABEL_SEPARATION_DP);

        mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(dpToPx(AXIS_THICKNESS_DP));

        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setColor(Color.argb(0x60, 0x80, 0x80, 0x80));
        mGridPaint.setStrokeWidth(dpToPx(AXIS_THICKNESS_DP));

        final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXLabelPaint.setColor(Color.GRAY);
        mXLabelPaint.setTextSize(textSize);
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);

        mYLabelPaint = new Paint(mXLabelPaint);
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);

        mLabelHeight = (int) Math.ceil(mXLabelPaint.getFontSpacing());
        mMaxXLabelWidth = mXLabelPaint.measureText(maxXLabel);
        mMaxYLabelWidth = mYLabelPaint.measureText(maxYLabel);

        mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDataPaint.setColor(getResources().getColor(R.color.active));
        mDataPaint.setStyle(Paint.Style.FILL);
        mDataPaint.setStrokeWidth(dpToPx(DATA_THICKNESS_DP));
    }

    /**
     * Supplies the default axis ranges and the margin. Called once, from the constructor.
     */
    protected abstract CharSetter getCharSetter();

    /**
     * When false only the axes and the y grid are drawn; no x label or column is asked for.
     */
    protected abstract boolean isDataAvailable();

    /**
     * Draws the labels of x stop index, usually with drawXLabel.
     */
    protected abstract void drawXLabels(Canvas canvas, int index);

    /**
     * Writes the label of val right-aligned at the end of out and returns the number of chars
     * written. digits is the number of decimals the y step needs.
     */
    protected abstract int formatFloat(char[] out, float val, int digits);

    /**
     * Number of items; item n is centred on x = n + 1.
     */
    protected abstract int count();

    /**
     * The smallest y step between grid lines for the range minValue..maxValue.
     */
    protected abstract float createStep(float minValue, float maxValue);

    protected abstract float getContentDrawX(int index);

    protected abstract float getContentDrawY(int index);

    protected abstract float getContentAxisStopsX(float value);

    protected abstract float getContentAxisStopsY(float value);

    /**
     * The lowest y value that gets a grid line, from the viewport top.
     */
    protected abstract float countMinYValue(float viewportTop);

    /**
     * The highest y value that gets a grid line, from the viewport bottom.
     */
    protected abstract float countMaxYValue(float viewportBottom);

    /**
     * Draws item index; firstIdx is the item drawn at x = 1 (always 0 here).
     */
    protected abstract void drawCoulumne(Canvas canvas, int firstIdx, int index);

    /**
     * Screen x of the viewport value x.
     */
    protected float getDrawX(float x) {
        return mContentRect.left + mContentRect.width() * (x - mCurrentViewport.left) / mCurrentViewport.width();
    }

    /**
     * Screen y of the viewport value y; bigger values are drawn higher.
     */
    protected float getDrawY(float y) {
        return mContentRect.bottom - mContentRect.height() * (y - mCurrentViewport.top) / mCurrentViewport.height();
    }

    /**
     * Draws label centred under x stop index, on text line 1 or 2 below the x axis.
     */
    protected void drawXLabel(Canvas canvas, int index, String label, int line) {
        canvas.drawText(label, getContentDrawX(index),
                mContentRect.bottom + mLabelSeparation + line * mLabelHeight - mXLabelPaint.descent(),
                mXLabelPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Top and bottom first: the y stops depend only on the height. Two x label lines sit
        // under the content, half a label line is kept above it for the top y label.
        mContentRect.top = getPaddingTop() + mLabelHeight / 2;
        mContentRect.bottom = getHeight() - getPaddingBottom() - 2 * mLabelHeight - (int) mLabelSeparation;
        mContentRect.right = getWidth() - getPaddingRight() - (int) Math.ceil(mMaxXLabelWidth / 2);
        computeYStops();

        final String[] labels = new String[mYStopsBuffer.stops.size()];
        float maxLabelWidth = mMaxYLabelWidth;
        for (int i = 0; i < labels.length; i++) {
            final int labelLength = formatFloat(mLabelBuffer, mYStopsBuffer.stops.get(i), mYStopsBuffer.decimals);
            labels[i] = new String(mLabelBuffer, mLabelBuffer.length - labelLength, labelLength);
            maxLabelWidth = Math.max(maxLabelWidth, mYLabelPaint.measureText(labels[i]));
        }
        mContentRect.left = getPaddingLeft() + (int) Math.ceil(maxLabelWidth + mLabelSeparation);

        if (mContentRect.width() <= 0 || mContentRect.height() <= 0) {
            return;
        }

        // y grid and labels
        final float labelCentre = (mYLabelPaint.ascent() + mYLabelPaint.descent()) / 2;
        for (int i = 0; i < labels.length; i++) {
            final float y = getContentAxisStopsY(mYStopsBuffer.stops.get(i));
            canvas.drawLine(mContentRect.left, y, mContentRect.right, y, mGridPaint);
            canvas.drawText(labels[i], mContentRect.left - mLabelSeparation, getContentDrawY(i) - labelCentre, mYLabelPaint);
        }

        if (isDataAvailable()) {
            computeXStops();

            for (int i = 0; i < mXStopsBuffer.stops.size(); i++) {
                final float x = getContentAxisStopsX(mXStopsBuffer.stops.get(i));
                canvas.drawLine(x, mContentRect.bottom, x, mContentRect.bottom + mLabelSeparation, mAxisPaint);
                drawXLabels(canvas, i);
            }

            // Items partly inside the viewport are drawn too; the clip cuts them at the edges.
            final int first = Math.max(0, (int) Math.floor(mCurrentViewport.left) - 1);
            final int last = Math.min(count() - 1, (int) Math.ceil(mCurrentViewport.right));
            final int clipRestoreCount = canvas.save();
            canvas.clipRect(mContentRect);
            for (int i = first; i <= last; i++) {
                drawCoulumne(canvas, 0, i);
            }
            canvas.restoreToCount(clipRestoreCount);
        }

        // axes
        canvas.drawLine(mContentRect.left, mContentRect.top, mContentRect.left, mContentRect.bottom, mAxisPaint);
        canvas.drawLine(mContentRect.left, mContentRect.bottom, mContentRect.right, mContentRect.bottom, mAxisPaint);
    }

    /**
     * Fills mYStopsBuffer with multiples of the step between countMinYValue and countMaxYValue.
     * For example, 41..58 with step 1 and room for 8 lines gives a step of 5: 45, 50, 55.
     */
    private void computeYStops() {
        final float minValue = countMinYValue(mCurrentViewport.top);
        final float maxValue = countMaxYValue(mCurrentViewport.bottom);
        final float step = createStep(minValue, maxValue);

        mYStopsBuffer.stops.clear();
        mYStopsBuffer.decimals = 0;

        if (!(step > 0) || !(maxValue > minValue)) {
            mYStopsBuffer.stops.add(minValue);
            return;
        }

        final int maxStops = Math.max(2, (mContentRect.bottom - mContentRect.top) / Math.max(1, 2 * mLabelHeight) + 1);
        float interval = step;
        for (int n = 0; (maxValue - minValue) / interval + 1 > maxStops; n++) {
            interval = step * STEP_MULTIPLIERS[n % STEP_MULTIPLIERS.length]
                    * (float) Math.pow(10, n / STEP_MULTIPLIERS.length);
        }

        if (interval < 1) {
            mYStopsBuffer.decimals = (int) Math.ceil(-Math.log10(interval) - 0.0001);
        }

        final double first = Math.ceil(minValue / interval - 0.0001);
        for (int n = 0; ; n++) {
            final float value = (float) ((first + n) * interval);
            if (value > maxValue + interval * 0.0001f) {
                break;
            }
            mYStopsBuffer.stops.add(value);
        }
    }

    /**
     * Fills mXStopsBuffer with the x values of the labelled items, newest item always included,
     * as many as fit without overlapping labels.
     */
    private void computeXStops() {
        mXStopsBuffer.stops.clear();
        mXStopsBuffer.decimals = 0;

        final float pixelsPerItem = mContentRect.width() / mCurrentViewport.width();
        final int labelStep = Math.max(1, (int) Math.ceil((mMaxXLabelWidth + 2 * mLabelSeparation) / pixelsPerItem));
        final int firstStop = Math.max(1, (int) Math.ceil(mCurrentViewport.left));
        for (int stop = Math.min(count(), (int) Math.floor(mCurrentViewport.right)); stop >= firstStop; stop -= labelStep) {
            mXStopsBuffer.stops.add(0, (float) stop);
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Values of one axis at which grid lines or labels are drawn, in ascending order.
     */
    protected static class AxisStops {
        public final List<Float> stops = new ArrayList<>();
        public int decimals;
    }
}
