/*
 * Gives the shared wear list adapter the edge-only item layout, with no change to how items are
 * bound or chosen.
 */
package com.lorriro.smartpad.wear.adapter;

import android.content.Context;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;

public class OnlyEdgeSmartPadWearAdapter extends SmartPadWearAdapter {
    public OnlyEdgeSmartPadWearAdapter(final Context context,
                                       final OnItemChoiceListener onItemChoiceListener,
                                       final SimpleSmartPadItemDescription[] simpleSmartPadItemDescriptions) {
        super(context, onItemChoiceListener, simpleSmartPadItemDescriptions);
    }

    @Override
    protected int getItemResource() {
        return R.layout.item_only_edge_smart_pad;
    }
}
