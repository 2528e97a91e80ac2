/*
 * Consumption chart that plots each item's cost, formats values through String.format and spreads
 * the Y range over about ten steps.
 */
package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.devices.smartwat.ICostHistoryItem;
import com.lorriro.smartpad.devices.smartwat.IHistory;

public class CostConsumptionCharView<E extends ICostHistoryItem, T extends IHistory<? extends E>> extends ConsumptionCharView<E, T> {

    private static final float DEFAULT_STEP_COUNT = 10.0f;


    public CostConsumptionCharView(Context context) {
        super(context);
    }

    public CostConsumptionCharView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CostConsumptionCharView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cost defaults: 25 X slots, Y from 0 to 1000, margin 1.
     */
    @Override
    protected CharSetter getCharSetter() {
        final CharSetter charSetter = new CharSetter();
        charSetter.setDefaultAxisMargin(1.0f);
        charSetter.setDefaultAxisXMin(0);
        charSetter.setDefaultAxisXMax(25);

        charSetter.setDefaultAxisYMin(0.0f);
        charSetter.setDefaultAxisYMax(1000.0f);
        charSetter.setDefaultStepSize(0.01f);

        return charSetter;
    }

    @Override
    protected int formatFloat(char[] out, float val, int digits) {

        int i;
        // Zero prints as a single '0'. Values in (0,1) and (1,10) get two decimals, so 0.5 becomes
        // 0.50 with the default locale's separator. Exactly 1, negatives and larger values get no
        // decimals at width 4, so 123 becomes " 123".
        if (val == 0) {
            out[out.length - 1] = '0';
            i = 1;
        } else if ((val > 0 && val < 1)) {
            i = getText("%4.2f", out, val);
        } else if ((val > 1 && val < 10)) {
            i = getText("%4.2f", out, val);
        } else {
            i = getText("%4.0f", out, val);
        }
        return i;
    }

    private int getText(String displayedText, char[] out, float val) {
        String toShow = String.format(displayedText, val);
        char[] ar = toShow.toCharArray();
        // Copies the formatted text right-aligned into the tail of out, so out must be at least as
        // long as the text. Returns the text length.
        for (int i = ar.length - 1; i >= 0; i--) {
            out[out.length - 1 - i] = ar[ar.length - 1 - i];
        }
        return ar.length;
    }

    @Override
    protected float createStep(float minTemperature, float maxTemperature) {
        float step;
        // A maximum of exactly MIN_Y_VALUE comes from the empty-range floor and gets step 1.
        // Otherwise the step is a tenth of the range: 0 to 2.5 gives 0.25. Below 0.01 the whole
        // range becomes one step, so 0 to 0.05 gives 0.05.
        if (Float.compare(maxTemperature, MIN_Y_VALUE) == 0) {
            step = 1;
        } else {
            step = (maxTemperature - minTemperature) / DEFAULT_STEP_COUNT;
            if (step < 0.01) {
                step = (maxTemperature - minTemperature);
            }
        }
        return step;
    }

    @Override
    protected float getValue(E item) {
        return item.getCost();
    }
}
