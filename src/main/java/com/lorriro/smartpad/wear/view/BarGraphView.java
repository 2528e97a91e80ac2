/*
 * Draws a row of vertical bars, one per value, each scaled between a settable minimum and maximum.
 * Callers set the range with setMin/setMax and then pass values through setValues, which triggers
 * a redraw; reset restores the 0 to 1 range and twelve zero bars. Bars are right-aligned within
 * the view's width, and each bar's unused upper part is painted in a second colour.
 */
package com.lorriro.smartpad.wear.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorriro.smartpad.R;

public class BarGraphView extends View {

    float mMax, mMin;

    private Paint mMainPaint;
    private Paint mSecondPaint;
    /**
     * Never left null by setValues or reset, because a null input is replaced with the shared zero
     * array.
     */
    public float[] mValues;

    /**
     * Shared default of twelve zero bars, used at construction and by reset.
     */
    private static final float[] EMPTY_VALUES = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public BarGraphView(Context context) {
        super(context);
        mMax = 1f;
        mMin = 0;
        mValues = EMPTY_VALUES;
    }

    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMax = 1f;
        mMin = 0;
        mValues = EMPTY_VALUES;
    }

    public BarGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMax = 1f;
        mMin = 0;
        mValues = EMPTY_VALUES;
    }

    public void setMin(float mMin) {
        this.mMin = mMin;
    }

    public void setMax(float mMax) {
        this.mMax = mMax;
    }

    public void setValues(float[] values) {
        mValues = values;
        if(values == null)
            mValues = EMPTY_VALUES;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both paints are rebuilt from the colour resources on every draw.
        settingPaint();

        int separation = getResources().getDimensionPixelSize(R.dimen.bar_graph_sepration);
        int barWight = getResources().getDimensionPixelSize(R.dimen.bar_graph_width);
        // Right-aligns the bars and leaves one bar-plus-gap slot empty at the right edge; with
        // width 200, bar 4, gap 2 and 12 values, x starts at 200 - 6*13 + 2 = 124 and the last bar
        // ends at 194.
        int x = getWidth() - (barWight + separation) * (mValues.length +1) + separation;
        float different = mMax - mMin;
        for (int i = 0;i < mValues.length;i++){
            // Fraction of the range this value covers; with min 0, max 1 and value 0.5 on a 100 px
            // canvas, h is 50, so the lower 50 px use the main paint and the upper 50 px use the
            // second paint.
            float v = (mValues[i] - mMin) / different;
            float h = (canvas.getHeight() * v);
            canvas.drawRect(x,getHeight() - h,x + barWight,getHeight(),mMainPaint);
            canvas.drawRect(x,0,x + barWight,getHeight() - h,mSecondPaint);
            x += barWight + separation;
        }
    }

    private void settingPaint() {
        mMainPaint = new Paint();
        mMainPaint.setColor(getResources().getColor(R.color.active));

        mSecondPaint = new Paint();
        mSecondPaint.setColor(getResources().getColor(R.color.background_main));
    }

    public void reset() {
        mMin = 0f;
        mMax = 1f;
        setValues(EMPTY_VALUES);
    }
}
