/*
 * Wraps an item view for WearableListView and adds no state of its own.
 */
package com.lorriro.smartpad.wear.item;

import android.support.wearable.view.WearableListView;
import android.view.View;

public class ItemViewHolder extends WearableListView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
