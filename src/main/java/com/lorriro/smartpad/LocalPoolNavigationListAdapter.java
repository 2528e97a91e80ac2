/*
 * Adapter that shows the local pools from SmartPadApp in a navigation list. It reads the pool list
 * on every call instead of keeping a copy, so the count and rows follow the current pools. Normal
 * rows and drop-down rows share one builder.
 */
package com.lorriro.smartpad;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorriro.smartpad.app.SmartPadApp;

public class LocalPoolNavigationListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public LocalPoolNavigationListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return SmartPadApp.getInstance().getLocalPoolsSize();
    }

    @Override
    public Object getItem(int i) {
        return SmartPadApp.getInstance().getLocalPools().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable if the pool list changes order.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return creteTextView("%s", i, view, viewGroup);
    }

    /**
     * Reuses the recycled row when one is given and otherwise inflates the platform single-line
     * item. The pool name is formatted into prefix, so with "%s" a pool named Garden shows Garden,
     * centered.
     */
    private View creteTextView (String prefix, int i, View view, ViewGroup viewGroup) {
        View itemView = view;
        if(itemView == null) {
            itemView = inflater.inflate(android.R.layout.simple_list_item_1,viewGroup, false);
        }
        TextView text = (TextView) itemView.findViewById(android.R.id.text1);
        text.setText(String.format (prefix, SmartPadApp.getInstance().getLocalPools().get(i).getName()));
        text.setGravity(Gravity.CENTER);
        return text;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        return creteTextView("%s",position,view,viewGroup);
    }
}
