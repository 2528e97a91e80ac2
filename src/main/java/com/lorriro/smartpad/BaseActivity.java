/*
 * Base for app screens. It turns on Crashlytics reporting through Fabric, fixes the orientation by
 * screen size and installs the custom SmartPadActionBar before subclasses set their content.
 */
package com.lorriro.smartpad;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.lorriro.smartpad.ui.SmartPadActionBar;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Base activity used to customize global behavior.
 */
public class BaseActivity extends Activity {

    /**
     * Available to subclasses once super.onCreate returns.
     */
    protected SmartPadActionBar mSmartPadActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Big screens get sensor landscape and others sensor portrait, so the device can flip
        // within one orientation but never switch to the other.
        if (getResources().getBoolean(R.bool.isBigScreen)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        initActionBar();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        mSmartPadActionBar = (SmartPadActionBar) View.inflate(this, R.layout.action_bar, null);
        actionBar.setCustomView(mSmartPadActionBar);
        mSmartPadActionBar.setActionBar(actionBar);
    }
}
