/*
 * Gives the shared wear list adapter the full color image item layout; binding and swipe handling
 * are left entirely to SmartPadWearAdapter.
 */
package com.lorriro.smartpad.wear.adapter;

import android.content.Context;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;

public class FullColoImageSmartPadWearAdapter extends SmartPadWearAdapter {

    public FullColoImageSmartPadWearAdapter(final Context context,
                                            final OnItemChoiceListener onItemChoiceListener,
                                            final SimpleSmartPadItemDescription[] simpleSmartPadItemDescriptions) {
        super(context, onItemChoiceListener, simpleSmartPadItemDescriptions);
    }

    @Override
    protected int getItemResource() {
        return R.layout.item_full_color_image_smart_pad;
    }
}
