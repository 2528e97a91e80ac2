/*
 * Base fragment for a wear list of choices for one device. onCreateView inflates the list and
 * takes its adapter from the subclass's createAdapter. The same adapter also handles swipes. Taps
 * go to onItemChoice with the item's position and view type. A change of the centred item reaches
 * the overridable onCentralPositionChanged hook, while the other scroll callbacks and clicks on
 * the top empty region are ignored.
 */
package com.lorriro.smartpad.wear.fragment.device.utils;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.wear.adapter.SmartPadWearAdapter;
import com.lorriro.smartpad.wear.view.SmartPadWearList;

public abstract class SmartDeviceListControlFragment<T extends SmartDevice> extends SmartDeviceFragment<T> implements SmartPadWearAdapter.OnItemChoiceListener {
    /**
     * Set in onCreateView, so scrollToPostion only works once the view exists.
     */
    private SmartPadWearList mSmartPadWearList;

    public interface OnBackToMainMenuListener {
        void goBackToMenu();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_list_fragment, container, false);

        mSmartPadWearList = (SmartPadWearList) view.findViewById(R.id.control_devices_list);
        // One adapter instance serves both as the data source and as the swipe listener.
        final SmartPadWearAdapter adapter = createAdapter();
        mSmartPadWearList.setAdapter(adapter);
        mSmartPadWearList.setOnItemSwipeListener(adapter);
        mSmartPadWearList.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                // onItemChoice is the OnItemChoiceListener method this class implements;
                // subclasses decide what a choice does.
                onItemChoice(viewHolder.getPosition(), viewHolder.getItemViewType());
            }

            @Override
            public void onTopEmptyRegionClick() {

            }
        });
        mSmartPadWearList.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onScroll(int scroll) {

            }

            @Override
            public void onAbsoluteScrollChange(int scroll) {

            }

            @Override
            public void onScrollStateChanged(int state) {

            }

            @Override
            public void onCentralPositionChanged(int i) {
                // The qualified call reaches the fragment's hook, not a method of the anonymous
                // listener.
                SmartDeviceListControlFragment.this.onCentralPositionChanged(i);
            }
        });
        return view;
    }

    /**
     * Called on every view creation, so each new view gets a fresh adapter.
     */
    protected abstract SmartPadWearAdapter createAdapter();

    protected void scrollToPostion(int pos)
    {
        // Valid only after onCreateView has set the list.
        mSmartPadWearList.scrollToPosition(pos);
    }

    /**
     * Does nothing by default; override it to react to the index of the centred item.
     */
    protected void onCentralPositionChanged(int i){};
}
