/*
 * Plain holder for default chart settings: X and Y axis bounds, an axis margin and a step size.
 * Each chart view here that overrides getCharSetter builds a fresh instance and fills only the
 * values it needs. Any field left unset keeps the float default of 0.
 */
package com.lorriro.smartpad.ui.charts;

public class CharSetter {

    /**
     * Every view shown sets the X bounds to 0 and 25. The Y bounds are 0 to 100 for humidity and 0
     * to 1000 for consumption.
     */
    private float defaultAxisXMin;

    private float defaultAxisXMax;

    private float defaultAxisYMin;

    private float defaultAxisYMax;

    private float mDefaultAxisMargin;

    private float mDefaultStepSize;

    public float getDefaultAxisXMin() {
        return defaultAxisXMin;
    }

    public void setDefaultAxisXMin(float defaultAxisXMin) {
        this.defaultAxisXMin = defaultAxisXMin;
    }

    public float getDefaultAxisXMax() {
        return defaultAxisXMax;
    }

    public void setDefaultAxisXMax(float defaultAxisXMax) {
        this.defaultAxisXMax = defaultAxisXMax;
    }

    public float getDefaultAxisYMin() {
        return defaultAxisYMin;
    }

    public void setDefaultAxisYMin(float defaultAxisYMin) {
        this.defaultAxisYMin = defaultAxisYMin;
    }

    public float getDefaultAxisYMax() {
        return defaultAxisYMax;
    }

    public void setDefaultStepSize(float defaultStepSize) {
        this.mDefaultStepSize = defaultStepSize;
    }

    public void setDefaultAxisYMax(float defaultAxisYMax) {
        this.defaultAxisYMax = defaultAxisYMax;
    }

    public float getDefaultAxisMargin() {
        return mDefaultAxisMargin;
    }

    public void setDefaultAxisMargin(float defaultAxisMargin) {
        this.mDefaultAxisMargin = defaultAxisMargin;
    }
}
