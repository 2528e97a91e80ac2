/*
 * Holds one indexed color step. Its stored color is derived from a picker color and a brightness,
 * and sequences sort by index.
 */
package com.lorriro.smartpad.utils;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.graphics.ColorUtils;

public class Sequence implements Comparable<Sequence> {
    /**
     * Used with Color.RED by the single-argument constructor.
     */
    public static final int DEFAULT_BRIGHTNESS = 50;
    private int index;
    /**
     * Cached result of buildColor, refreshed by the constructor, by each setter and by every
     * getColor call.
     */
    private Integer color;
    private int pickerColor;
    private int brightness;

    public Sequence(int index) {
        this(index, Color.RED, Sequence.DEFAULT_BRIGHTNESS);
    }

    public Sequence(int index, int pickerColor, int brightness) {
        this.index = index;
        this.pickerColor = pickerColor;
        this.brightness = brightness;
        updateColor();
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        updateColor();
    }

    public int getPickerColor() {
        return pickerColor;
    }

    public void setPickerColor(int pickerColor) {
        this.pickerColor = pickerColor;
        updateColor();
    }

    public Integer getColor() {
        updateColor();
        return color;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Keeps the picker color's hue and saturation and replaces the HSL lightness with
     * brightness/100. With Color.RED and 50, lightness 0.5 gives pure red again, while 100 gives
     * white and 0 gives black.
     */
    private int buildColor(int pickerColor, int brightness) {
        // Brightness is between 0 and 100.
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(pickerColor, hsl);
        hsl[2] = brightness * 0.01f;
        return ColorUtils.HSLToColor(hsl);
    }

    private void updateColor() {
        color = buildColor(pickerColor, brightness);
    }

    @Override
    public int compareTo(@NonNull Sequence another) {
        // Orders by index alone, so 2 versus 5 gives -1, and two sequences with equal indexes but
        // different colors compare as 0.
        return this.index < another.index ? -1 : (this.index == another.index ? 0 : 1);
    }
}
