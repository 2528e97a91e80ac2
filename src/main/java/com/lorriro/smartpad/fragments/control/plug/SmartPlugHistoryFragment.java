/*
 * Shows the plug's history screen, a layout with two containers filled by a temperature history
 * fragment and a motion history fragment for the same device address. The nested fragments are
 * placed again each time the fragment resumes.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartPlugHistoryFragment extends SmartDeviceFragment<SmartPlug> {
	private static final String TAG = Debug.getClassTag(SmartPlugHistoryFragment.class);

	public static SmartPlugHistoryFragment newInstance(String address) {
		SmartPlugHistoryFragment f = new SmartPlugHistoryFragment();
		Bundle args = f.createBundle(address);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.smart_plug_history_fragment, container, false);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onStart");
		super.onStart();

		// replace swaps out the instances from an earlier resume, so repeated resumes do not stack
		// duplicates. Both replacements commit together.
		getChildFragmentManager()
				.beginTransaction()
				.replace(
						R.id.smart_plug_history_fragment_temperature,
						TemperatureHistoryFragment.newInstance(getAddress()))
				.replace(
						R.id.smart_plug_history_fragment_motion,
						SmartPlugMotionHistoryFragment.newInstance(getAddress()))
				.commit();
	}
}
