/*
 * Base list adapter that picks a row layout per device type and leaves filling each row to
 * subclasses. Subclasses report each position's SmartDeviceType and the layout id for that type.
 * getView inflates that layout only when the list offers no recycled view, and always hands the
 * view to setupView.
 */
package com.lorriro.smartpad.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorriro.smartpad.devices.SmartDeviceType;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public abstract class SmartDeviceBasedAdapter extends BaseAdapter {
    private static final String TAG = Debug.getClassTag(SmartDeviceBasedAdapter.class);

    private final LayoutInflater mInflater;

    protected SmartDeviceBasedAdapter(LayoutInflater inflater){
        if(inflater == null)
            throw new IllegalArgumentException("inflater is missing.");
        this.mInflater = inflater;
    }

    public abstract SmartDeviceType getDeviceType(int position);

    public abstract int getDeviceTypeViewId(SmartDeviceType deviceType);

    public abstract void setupView(int position, View view);

    @Override
    public long getItemId(int position) {
        // The item id is the position itself.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per SmartDeviceType constant, so the ordinal from getItemViewType is
        // always in 0..count-1. This lets the list recycle only views of a matching layout.
        return SmartDeviceType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getDeviceType(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            Log.d(TAG, String.format("SmartDeviceBasedAdapter.getView(%d): new view created", position));
            // attachToRoot is false: the parent only supplies layout params, and the list adds the
            // view itself.
            convertView = this.mInflater.inflate(getDeviceTypeViewId(getDeviceType(position)), parent, false);
        }else{
            Log.d(TAG, String.format("SmartDeviceBasedAdapter.getView(%d): view reused", position));
        }

        // Runs for new and reused views alike, so setupView must set every field. A recycled view
        // still holds the previous row's data.
        setupView(position, convertView);

        return convertView;
    }


}
