/*
 * Top-level smart plug screen that switches one container between control, history and settings
 * child fragments. The selected page is held as an index. View creation, menu choices and device
 * update events set or read it and call showChildFragment, which builds a new child for the index
 * and replaces what the container held. It also reports the plug firmware type to the base class.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Version;

public class SmartPlugMainFragment extends SmartDeviceMainFragment<SmartPlug> {

	/**
	 * Page indices stored in mChildFragmentIdx; showChildFragment maps each one to its child
	 * fragment.
	 */
	private static final int CHILD_FRAGMENT_CONTROL = 0;
	private static final int CHILD_FRAGMENT_HISTORY = 1;
	private static final int CHILD_FRAGMENT_SETTINGS = 2;

	private static final String TAG = Debug.getClassTag(SmartPlugMainFragment.class);

	/**
	 * The control page is the one shown first.
	 */
	private int mChildFragmentIdx = CHILD_FRAGMENT_CONTROL;

	public SmartPlugMainFragment() {
		// Required so the framework calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	public static SmartPlugMainFragment newInstance(String address) {
		if (address == null) {
			throw new IllegalArgumentException("address is missing.");
		}
		SmartPlugMainFragment f = new SmartPlugMainFragment();
		Bundle args = f.createBundle(address);
		f.setArguments(args);
		return f;
	}

	@Override
	protected FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader) {
		return FirmwareType.SMART_PLUG;
	}

	@Override
	protected void onDeviceUpdate() {
		final int childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
		if (mChildFragmentIdx != childFragmentIdx) {
			mChildFragmentIdx = childFragmentIdx;
			showChildFragment();
		}
	}

	@Override
	protected void onCreateDeviceView(SmartPlug device, View view) {
		Log.d(TAG, "onCreateDeviceView");
		
		// Shows the page for the current index, which is the control page on first creation.
		showChildFragment();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.smart_plug_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids not matched below keep the current index. Such items, and a choice of the page
		// already shown, go to the superclass and return its result.
		int childFragmentIdx = mChildFragmentIdx;
		switch (item.getItemId()) {
		case R.id.smart_plug_menu_control:
			childFragmentIdx = CHILD_FRAGMENT_CONTROL;
			break;

		case R.id.smart_plug_menu_history:
			childFragmentIdx = CHILD_FRAGMENT_HISTORY;
			break;

		case R.id.smart_plug_menu_settings:
			childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
			break;

		}
		if (mChildFragmentIdx != childFragmentIdx) {
			mChildFragmentIdx = childFragmentIdx;
			showChildFragment();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each call builds a new instance for the current index; only the three constants are ever
	 * assigned to that index.
	 */
	private void showChildFragment() {

		Fragment fragment = null;
		switch (mChildFragmentIdx) {
		case CHILD_FRAGMENT_CONTROL:
			fragment = SmartPlugControlFragment.newInstance(getAddress());
			break;
		case CHILD_FRAGMENT_HISTORY:
			fragment =SmartPlugHistoryFragment.newInstance(getAddress());
			break;
		case CHILD_FRAGMENT_SETTINGS:
			fragment = SettingsFragment.newInstance(getAddress());
			break;
		}

		getChildFragmentManager()
				.beginTransaction()
				.replace(getFragmentContainerId(), fragment)
				.commit();
	}
}
