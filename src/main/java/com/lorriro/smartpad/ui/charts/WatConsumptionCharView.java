/*
 * Consumption chart that plots each item's consumption, formats values by hand with a requested
 * number of decimals and uses a fixed step of 1.
 */
package com.lorriro.smartpad.ui.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.devices.smartwat.IHistory;
import com.lorriro.smartpad.devices.smartwat.IHistoryItem;

public class WatConsumptionCharView<E extends IHistoryItem, T extends IHistory<? extends E>> extends ConsumptionCharView<E, T> {

    public WatConsumptionCharView(Context context) {
        super(context);
    }

    public WatConsumptionCharView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatConsumptionCharView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int formatFloat(char[] out, float val, int digits) {

        boolean negative = false;
        // Zero prints as a single '0', whatever the digit count.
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

        int index = out.length - 1;
        // Builds the number right to left from the rounded integer, inserting '.' after digits
        // places and padding with zeros until there are at least digits+1 characters. For example,
        // 2.5 with 1 digit gives lval 25 and "2.5", returning 3; -2.5 gives "-2.5", returning 4.
        int charCount = 0;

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
    protected float createStep(float minTemperature, float maxTemperature) {
        return 1;
    }

    /**
     * Consumption defaults: 25 X slots, Y from 0 to 1000, margin 1 and step 1.
     */
    @Override
    protected CharSetter getCharSetter() {
        final CharSetter charSetter = new CharSetter();
        charSetter.setDefaultAxisMargin(1.0f);
        charSetter.setDefaultAxisXMin(0);
        charSetter.setDefaultAxisXMax(25);
        charSetter.setDefaultStepSize(1);
        charSetter.setDefaultAxisYMin(0.0f);
        charSetter.setDefaultAxisYMax(1000.0f);
        return charSetter;
    }

    @Override
    protected float getValue(E item) {
        return item.getConsumption();
    }
}
