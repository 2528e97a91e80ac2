/*
 * Shows and edits app-wide settings: the temperature unit, the safe update mode switch, the app
 * version and contact links. onAttach keeps the hosting activity as a settings-change listener
 * when it implements HomeFragment.OnDeviceSettingsChangeListner, and onCreateView only inflates
 * the layout. onResume binds every view to the shared ISmartPadSettings from
 * SmartSettingsProvider. Each click writes the new value to the settings first and then redraws
 * from it. Unit changes are also reported to the activity listener.
 */
package com.lorriro.smartpad.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.settings.ISmartPadSettings;
import com.lorriro.smartpad.settings.SmartSettingsProvider;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SettingsFragment extends Fragment {
    private static final String TAG = Debug.getClassTag(SettingsFragment.class);
    /**
     * Set in onAttach only when the activity implements the listener interface; otherwise it stays
     * null.
     */
    private HomeFragment.OnDeviceSettingsChangeListner mDeviceSettingsChangeListner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Views are only inflated here; listeners and values are bound in onResume, so they
        // reflect the settings each time the fragment returns to the foreground.
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof HomeFragment.OnDeviceSettingsChangeListner) {
            mDeviceSettingsChangeListner = (HomeFragment.OnDeviceSettingsChangeListner) activity;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Binding runs on every resume, but setOnClickListener replaces any listener set on an
        // earlier resume, so a click is not handled twice.
        View view = getView();
        final ISmartPadSettings settings = SmartSettingsProvider.getSmartPadSettings();
        final TextView temperatureUnitCelsiusView = (TextView)view.findViewById(R.id.settings_fragment_temperature_units_celsius);
        final TextView temperatureUnitFahrenheitView = (TextView)view.findViewById(R.id.settings_fragment_temperature_units_fahrenheit);
        final ImageView safeModeView = (ImageView)view.findViewById(R.id.settings_fragment_safe_mode_switch);
        final TextView appVersionView = (TextView)view.findViewById(R.id.settings_fragment_app_version);
        final TextView websiteView = (TextView)view.findViewById(R.id.settings_fragment_contact_website);
        final TextView supportView = (TextView)view.findViewById(R.id.settings_fragment_contact_support);

        // Temperature unit 1 is Celsius, 2 is Fahrenheit
        temperatureUnitCelsiusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clicking the unit already in effect does nothing, so the listener is told
                    // only about real changes.
                    if (settings.getTemperatureUnit() != 1) {
                        settings.setTemperatureUnit(1);
                        showTemperatureUnit(settings, temperatureUnitCelsiusView, temperatureUnitFahrenheitView, 1);
                        mDeviceSettingsChangeListner.onDeviceSettingsChanged();
                    }
                }
                catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });
        temperatureUnitFahrenheitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (settings.getTemperatureUnit() != 2) {
                        settings.setTemperatureUnit(2);
                        showTemperatureUnit(settings, temperatureUnitCelsiusView, temperatureUnitFahrenheitView, 2);
                        mDeviceSettingsChangeListner.onDeviceSettingsChanged();
                    }
                }
                catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });
        // Styles the two unit labels from the stored unit, so the current choice is bold and
        // selected before any click.
        showTemperatureUnit(settings, temperatureUnitCelsiusView, temperatureUnitFahrenheitView, settings.getTemperatureUnit());

        safeModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Flips the stored flag; the icon is then redrawn by reading the flag back, so
                    // the switch shows what the settings hold.
                    settings.setSafeUpdateMode(!settings.isSafeUpdateMode());
                    showSafeUpdateMode(settings, safeModeView);
                }
                catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });
        showSafeUpdateMode(settings, safeModeView);


        String appVersion = "";
        try {
            Context context = this.getActivity();
            // The version name comes from the package manager; if the lookup throws, the error is
            // logged and appVersion stays empty, and the format string is still applied.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) { Log.e(TAG, "An error occured while retrieving application version information", e); }

        appVersionView.setText(String.format(this.getString(R.string.settings_fragment_app_version_format), appVersion));
        // Turns any web address in the website text and any email address in the support text into
        // tappable links.
        Linkify.addLinks(websiteView, Linkify.WEB_URLS);
        Linkify.addLinks(supportView, Linkify.EMAIL_ADDRESSES);
    }

    /**
     * Swaps the given fragment into R.id.fragment_container and adds the transaction to the back
     * stack, so pressing Back reverses the swap.
     */
    protected void changeFragmentContainer(Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Marks the label matching temperatureUnit as selected and bold, and the other as unselected
     * and normal; a value other than 1 or 2 leaves both labels unselected and normal.
     */
    private void showTemperatureUnit(ISmartPadSettings settings, TextView temperatureUnitCelsiusView, TextView temperatureUnitFahrenheitView, int temperatureUnit) {
        temperatureUnitCelsiusView.setSelected(temperatureUnit == 1);
        temperatureUnitCelsiusView.setTypeface(null, temperatureUnit == 1 ? Typeface.BOLD : Typeface.NORMAL);

        temperatureUnitFahrenheitView.setSelected(temperatureUnit == 2);
        temperatureUnitFahrenheitView.setTypeface(null, temperatureUnit == 2 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Picks the switch_on or switch_off drawable from the currently stored flag and loads it
     * through the application's resources.
     */
    private void showSafeUpdateMode(ISmartPadSettings settings, ImageView safeModeView) {
        if (settings.isSafeUpdateMode()) {
            safeModeView.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.switch_on));
        }
        else {
            safeModeView.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.switch_off));
        }
    }
}
