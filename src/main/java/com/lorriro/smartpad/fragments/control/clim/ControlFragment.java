package com.lorriro.smartpad.fragments.control.clim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * History child of the SmartClim screen. It hosts the history charts and, below them, the local
 * weather as child fragments.
 */
public class ControlFragment extends SmartDeviceFragment<SmartClim> {
    private static final String TAG = Debug.getClassTag(ControlFragment.class);

    public static ControlFragment newInstance(String address) {
        ControlFragment f = new ControlFragment();
        Bundle args = f.createBundle(address);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.smart_clim_control_fragment, container, false);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Both children are replaced on every resume, so returning to this screen builds fresh
        // instances instead of adding duplicates.
        getChildFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.smart_clim_control_history_container,
                        HistoryFragment.newInstance(getAddress()))
                .replace(
                        R.id.smart_clim_control_weather_container,
                        LocalWeatherFragment.newInstance(getAddress()))
                .commit();
    }
}
