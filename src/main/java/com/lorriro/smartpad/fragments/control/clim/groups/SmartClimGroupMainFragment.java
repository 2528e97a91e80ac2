/*
 * Shows a clim device group with a history or a settings child view, switched from an options menu
 * that this fragment adds. The chosen view is kept as an index in mChildFragmentIdx, which starts
 * at history. showChildFragment is called when the group view is created and again whenever a menu
 * pick changes the index. A pick that leaves the index unchanged is passed to the base class.
 */
package com.lorriro.smartpad.fragments.control.clim.groups;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.groups.SmartClimGroup;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.fragments.SmartDeviceGroupMainFragment;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartClimGroupMainFragment extends SmartDeviceGroupMainFragment<SmartClim,SmartClimGroup> {

    private static final String TAG = Debug.getClassTag(SmartClimGroupMainFragment.class);
    /**
     * Index values kept in mChildFragmentIdx: history is 0 and settings is 1.
     */
    private static final int CHILD_FRAGMENT_HISTORY = 0;
    private static final int CHILD_FRAGMENT_SETTINGS = 1;

    private int mChildFragmentIdx = CHILD_FRAGMENT_HISTORY;

    /**
     * Without setHasOptionsMenu(true), Android would not call onCreateOptionsMenu or
     * onOptionsItemSelected for this fragment.
     */
    public SmartClimGroupMainFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * A null groupId throws IllegalArgumentException. A valid id goes into the fragment arguments,
     * so it is still there when Android recreates the fragment.
     */
    public static SmartClimGroupMainFragment newInstance(String groupId){
        if(groupId==null)
            throw new IllegalArgumentException("groupId is missing.");
        SmartClimGroupMainFragment f = new SmartClimGroupMainFragment();
        f.setArguments(f.createBundle(groupId));
        return f;
    }

    @Override
    protected void onCreateGroupView(SmartClimGroup group, View view) {
        Log.d(TAG, "onCreateGroupView");
        showChildFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smart_clim_group_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts from the current index, so an item id that matches neither case leaves it
        // unchanged and falls through to super.
        int childFragmentIdx = mChildFragmentIdx;

        switch(item.getItemId()){
            case R.id.smart_clim_group_menu_history:
                childFragmentIdx = CHILD_FRAGMENT_HISTORY;
                break;
            case R.id.smart_clim_group_menu_settings:
                childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
                break;
        }

        boolean handled;
        // For example, picking settings while history is shown compares 0 with 1, stores 1 and
        // consumes the item. Picking history while history is shown finds the indexes equal, so
        // super handles it.
        if(mChildFragmentIdx != childFragmentIdx){
            mChildFragmentIdx = childFragmentIdx;
            showChildFragment();
            handled = true;
        }else{
            handled=super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showChildFragment() {
    }
}
