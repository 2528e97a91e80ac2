/*
 * Turns an array of item descriptions into rows of a wearable list and reports swiped rows back to
 * a listener. Subclasses choose the row layout through getItemResource and may change how the icon
 * is drawn through setCircledImageView. Each row is bound by position from the same array, which
 * also supplies the row count and the view type passed to the listener on a swipe.
 */
package com.lorriro.smartpad.wear.adapter;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorriro.smartpad.wear.item.ItemViewHolder;
import com.lorriro.smartpad.wear.item.SmartPadListItem;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;
import com.lorriro.smartpad.wear.view.SmartPadWearList;

public abstract class SmartPadWearAdapter extends WearableListView.Adapter implements SmartPadWearList.OnItemSwipeListener{
    protected final SimpleSmartPadItemDescription[] mSimpleSmartPadItemDescriptions;
    protected OnItemChoiceListener mOnItemChoiceListener;
    private final Context mContext;

    private final LayoutInflater mInflater;
    public SmartPadWearAdapter(final Context context,
                               final OnItemChoiceListener onItemChoiceListener,
                               final SimpleSmartPadItemDescription[] simpleSmartPadItemDescriptions) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSimpleSmartPadItemDescriptions = simpleSmartPadItemDescriptions;
        mOnItemChoiceListener = onItemChoiceListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the description's own type, and onItemSwipe reuses it to report
        // which kind of item was chosen.
        return mSimpleSmartPadItemDescriptions[position].getType();
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every view type inflates the same subclass layout; viewType is not used to pick the
        // layout.
        return new ItemViewHolder(mInflater.inflate(getItemResource(), parent, false));
    }

    @Override
    public void onBindViewHolder(final WearableListView.ViewHolder holder, final int position) {
        // The inflated layout's root must be a SmartPadListItem, or these casts throw.
        setCircledImageView(position, (SmartPadListItem)holder.itemView);
        ((SmartPadListItem)holder.itemView).setMainText(mSimpleSmartPadItemDescriptions[position].getName());
    }

    protected abstract int getItemResource();

    protected void setCircledImageView(final int position, final SmartPadListItem view) {
        final CircledImageView circledImageView = view.getIcon();
        // Default icon binding treats getImageRes as a drawable resource;
        // FullColorSmartPadWearAdapter replaces this with a circle color.
        circledImageView.setImageResource(mSimpleSmartPadItemDescriptions[position].getImageRes());
    }

    @Override
    public int getItemCount() {
        return mSimpleSmartPadItemDescriptions.length;
    }

    @Override
    public void onItemSwipe(final int position) {
        // Example: a swipe on row 2 passes position 2 and the type of description 2 to the choice
        // listener.
        mOnItemChoiceListener.onItemChoice(position, getItemViewType(position));
    }

    public interface OnItemChoiceListener {
        void onItemChoice(int position, int type);
    }
}
