/*
 * Gives the shared wear list adapter the full color item layout and paints each item's circle
 * instead of setting an icon image.
 */
package com.lorriro.smartpad.wear.adapter;

import android.content.Context;
import android.support.wearable.view.CircledImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.item.SmartPadListItem;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;

public class FullColorSmartPadWearAdapter extends SmartPadWearAdapter {
    public FullColorSmartPadWearAdapter(final Context context,
                                        final OnItemChoiceListener onItemChoiceListener,
                                        final SimpleSmartPadItemDescription[] simpleSmartPadItemDescriptions) {
        super(context, onItemChoiceListener, simpleSmartPadItemDescriptions);
    }

    @Override
    protected void setCircledImageView(final int position, final SmartPadListItem view) {
        final CircledImageView circledImageView = view.getIcon();
        // Overrides the base binding: the value from getImageRes is passed as the circle color
        // rather than used as an image resource.
        circledImageView.setCircleColor(mSimpleSmartPadItemDescriptions[position].getImageRes());
    }

    @Override
    protected int getItemResource() {
        return R.layout.item_full_color_smart_pad;
    }
}
