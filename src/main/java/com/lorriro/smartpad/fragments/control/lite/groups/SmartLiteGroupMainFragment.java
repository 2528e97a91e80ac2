/*
 * Hosts one of three child screens for a light group, chosen from the options menu: control,
 * settings or control mode. It also serves as the LiteControlMode parent for the control-mode
 * screen. The selected index is kept in mChildFragmentIdx. showChildFragment puts the chosen
 * screen into either the scrolling or the non-scrolling container and fills the other with an
 * empty Fragment. The control-mode menu item appears only for groups where isSecondVersion() is
 * true.
 */
package com.lorriro.smartpad.fragments.control.lite.groups;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceGroupMainFragment;
import com.lorriro.smartpad.fragments.control.lite.LiteControlMode;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartLiteGroupMainFragment extends SmartDeviceGroupMainFragment<SmartLite, SmartLiteGroup> implements LiteControlMode {

    private static final String TAG = Debug.getClassTag(SmartLiteGroupMainFragment.class);

    private static final int CHILD_FRAGMENT_CONTROL = 0;
    private static final int CHILD_FRAGMENT_SETTINGS = 1;
    private static final int CHILD_FRAGMENT_CONTROL_MODE = 2;

    /**
     * Index of the child screen shown. It starts at control and changes only through
     * onOptionsItemSelected.
     */
    private int mChildFragmentIdx = CHILD_FRAGMENT_CONTROL;

    public SmartLiteGroupMainFragment() {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public static SmartLiteGroupMainFragment newInstance(String groupId) {
        if (groupId == null) {
            throw new IllegalArgumentException("groupId is missing.");
        }

        SmartLiteGroupMainFragment f = new SmartLiteGroupMainFragment();
        f.setArguments(f.createBundle(groupId));
        return f;
    }

    @Override
    protected void onCreateGroupView(SmartLiteGroup group, View view) {
        Log.d(TAG, "onCreateGroupView");
        // Shows whichever child is selected; on first creation that is the control screen.
        showChildFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smart_lite_group_menu, menu);
        // Groups where isSecondVersion() is false never get the control-mode item, so the menu can
        // reach CHILD_FRAGMENT_CONTROL_MODE only on second-version groups.
        if (!getGroup().isSecondVersion()) {
            menu.removeItem(R.id.smart_lite_group_menu_control_mode);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        // Starts from the current index, so an unknown item leaves it unchanged. Like choosing the
        // screen already shown, that case falls through to the base class handler.
        int childFragmentIdx = mChildFragmentIdx;
        switch (menu.getItemId()) {
            case R.id.smart_lite_group_menu_control:
                childFragmentIdx = CHILD_FRAGMENT_CONTROL;
                break;

            case R.id.smart_lite_group_menu_settings:
                childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
                break;
            case R.id.smart_lite_group_menu_control_mode:
                childFragmentIdx = CHILD_FRAGMENT_CONTROL_MODE;
                break;
        }

        boolean handled;
        // Only a change of screen rebuilds the children. For example, choosing settings while
        // control is shown sets the index to 1 and swaps the containers.
        if (mChildFragmentIdx != childFragmentIdx) {
            mChildFragmentIdx = childFragmentIdx;
            showChildFragment();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(menu);
        }
        return handled;
    }

    private void showChildFragment() {
        Fragment fragment = null;

        // Defaults to the scrolling container. The control-mode screen keeps this default, so only
        // the control screen uses the non-scrolling one.
        boolean isScroolNeed = true;

        switch (mChildFragmentIdx) {
            case CHILD_FRAGMENT_CONTROL:
                fragment = ControlFragment.newInstance(getGroupId());
                isScroolNeed = false;
                break;
            case CHILD_FRAGMENT_SETTINGS:
                fragment = SettingsFragment.newInstance(getGroupId());
                isScroolNeed = true;
                break;
            case CHILD_FRAGMENT_CONTROL_MODE:
                fragment = SmartLiteGroupControlModeFragment.newInstance(getGroupId());
                break;
        }
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();

        // Both containers are replaced in one transaction, which removes the earlier screen from
        // whichever container it was in. No back-stack entry is added, so Back does not step
        // between these screens.
        if (isScroolNeed) {
            trans.replace(getFragmentContainerId(), fragment);
            trans.replace(R.id.smart_device_group_main_fragment_without_scroll_fragment_container, new Fragment());
        } else {
            trans.replace(getFragmentContainerId(), new Fragment());
            trans.replace(R.id.smart_device_group_main_fragment_without_scroll_fragment_container, fragment);
        }
        trans.commit();
    }




    @Override
    public void setManual(boolean manual) {

    }

    @Override
    public void turnOnOff() {
        // With no settings value yet, the group is turned on; otherwise the command is the
        // opposite of the reported state.
        if (getGroup().settings().hasValue() && getGroup().settings().getValue().getIsOn()) {
            getGroup().turnOff();
        } else {
            getGroup().turnOn();
        }
    }

    @Override
    public Object getTimers() {
        return null;
    }

    @Override
    public void addTimer(Object timer) {

    }

    @Override
    public void removeTimer(int index) {

    }
}
