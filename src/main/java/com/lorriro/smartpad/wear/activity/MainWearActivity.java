/*
 * Hosts the wear app's single fragment container and routes navigation between the splash, home,
 * discovery, device and group control screens. Home and discovery fragments call back into this
 * activity through the listener interfaces it implements. Device screens are only opened once a
 * device is connected: a disconnected device is connected first, and a state listener opens its
 * screen when the state turns connected. The first screen pushed on an empty back stack is named
 * SECOND_FRAGMENT, so navigateBackToHomeScreen can pop everything above the home screen in one
 * step. Right swipes and the back key share one path through onBackPressed.
 */
package com.lorriro.smartpad.wear.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lorriro.smartpad.OnDeviceDisconnectedListener;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.app.localpool.LocalPoolManager;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.services.geocoding.GoogleApiLocationNameService;
import com.lorriro.smartpad.services.geocoding.LocationNameService;
import com.lorriro.smartpad.services.update.FirmwareService;
import com.lorriro.smartpad.services.update.HTTPFirmwareService;
import com.lorriro.smartpad.services.weather.LocalWeatherService;
import com.lorriro.smartpad.services.weather.openweathermap.OpenWeatherMapService;
import com.lorriro.smartpad.ui.ConnectionStatePresenter;
import com.lorriro.smartpad.ui.ProgressDialogConnectionStatePresenter;
import com.lorriro.smartpad.wear.fragment.DiscoverWearFragment;
import com.lorriro.smartpad.wear.fragment.HomeWearFragment;
import com.lorriro.smartpad.wear.fragment.IPopStackBackManager;
import com.lorriro.smartpad.wear.fragment.SplashWearFragment;
import com.lorriro.smartpad.wear.fragment.device.SmartDeviceMainWearFragment;
import com.lorriro.smartpad.wear.fragment.device.SmartLiteGroupMainFragment;
import com.lorriro.smartpad.wear.fragment.device.clim.SmartClimMainWearFragment;
import com.lorriro.smartpad.wear.fragment.device.lite.SmartLiteMainWearFragment;
import com.lorriro.smartpad.wear.fragment.device.plug.SmartPlugMainWearFragment;
import com.lorriro.smartpad.wear.utils.GestureDetect;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class MainWearActivity extends Activity implements LocalPoolManager.OnLocalPoolSelectedChangeListner,
        DiscoverWearFragment.OnDeviceSelectedListener,
        HomeWearFragment.OnAddDeviceListener, HomeWearFragment.OnShowDeviceControlListener,
        HomeWearFragment.OnRemoveDeviceOrGroupSettingListener, GestureDetect.OnSwipeGestureListener,
        SplashWearFragment.OnShowMainScreenListener, OnDeviceDisconnectedListener {
    private static final String TAG = Debug.getClassTag(MainWearActivity.class);
    /**
     * Back stack entry name given only to the first entry pushed onto an empty stack; popping it
     * inclusively returns to the home screen.
     */
    private static final String SECOND_FRAGMENT = "Second Fragment";
    private static final String MAIN_TAG = "MAIN_TAG";

    /**
     * Fragment tag used to find the currently shown device control screen and compare its address
     * with a newly chosen device.
     */
    public final String MAIN_DEVICE_FRAGMENT = "Main Device Fragment";
    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter and service singletons are installed before any fragment is added, so
        // fragments created below can use them.
        setContentView(R.layout.activity_main);
        ConnectionStatePresenter.setInstance(new ProgressDialogConnectionStatePresenter(this));
        LocationNameService.setInstance(new GoogleApiLocationNameService(this));
        LocalWeatherService.setInstance(new OpenWeatherMapService());
        FirmwareService.setInstance(new HTTPFirmwareService());

        // Instantiate the gesture detector with this activity
        // and the swipe gesture listener
        mDetector = new GestureDetectorCompat(this, new GestureDetect(this));

        // After recreation the FragmentManager restores its own fragments, so the splash screen is
        // only added on a fresh start; adding it again would stack a second splash over them.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SplashWearFragment())
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "onDestroy");

            // Drops any state listener still registered by connectToSelectedDevice so it cannot
            // call back into a destroyed activity.
            SmartPadApp.getInstance().getEventListner().unregisterAllEvents(this);
            super.onDestroy();
        } catch (Exception ex) {
            MessagePresenter.getInstance().showException(ex);
        }
    }

    /**
     * Passes touch events to the swipe gesture detector first.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void onResume() {
        try {
            Log.d(TAG, "onResume");

            super.onResume();
            ConnectionStatePresenter.getInstance().showConnectionEvents();
            // The activity is registered as the local pool listener here, but its
            // onLocalPoolSelectChange callback does nothing.
            SmartPadApp.getInstance().setLocalPoolSelectedChangeListner(this);
            SmartPadApp.getInstance().onResume();
        } catch (Exception ex) {
            MessagePresenter.getInstance().showException(ex);
        }
    }

    @Override
    public void onLocalPoolSelectChange(final LocalPool localPool) {

    }

    @Override
    public void onDeviceSelected(DiscoverWearFragment.DiscoveredDevice device) {
        // Removes the discovery screen before the device is added, returning to the screen beneath
        // it.
        getFragmentManager().popBackStack();

        SmartPadApp.getInstance().addDevice(device.getDevice(), device.getType(), device.getRSSI(),
                device.getScanRecord());

    }

    @Override
    public void onAddDevice() {
        Log.d(TAG, "onAddDevice");

        Fragment f = getFragmentManager().findFragmentById(
                getShowResourceLayout());
        // Skips the transaction when discovery is already showing, so repeated add requests do not
        // push duplicate discovery screens.
        if (!(f instanceof DiscoverWearFragment)) {
            // Clears any device screen first, so discovery always sits directly above the home
            // screen.
            navigateBackToHomeScreen();
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in,
                            R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in,
                            R.animator.card_flip_left_out)
                    .replace(getShowResourceLayout(), new DiscoverWearFragment())
                    .addToBackStack(null).commit();
        }
    }


    private void navigateBackToHomeScreen() {
        // Pops every entry down to and including the one named SECOND_FRAGMENT; entries added with
        // no name above it go too.
        getFragmentManager().popBackStackImmediate(SECOND_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private int getShowResourceLayout() {
        return R.id.fragment_container;
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getFragmentManager();
        final Fragment fragment = fm.findFragmentById(getShowResourceLayout());
        // A fragment implementing IPopStackBackManager gets the first chance to handle back; if it
        // returns true the key is consumed and nothing is popped.
        if (fragment instanceof IPopStackBackManager) {
            if (((IPopStackBackManager) fragment).popBackStack()) {
                return;
            }
        }
        // With one entry left, this back press returns to the home screen, so every device is
        // disconnected before leaving its control screen.
        if (fm.getBackStackEntryCount() == 1) {
            SmartPadApp.getInstance().disconnectAllDevices();
        }
        super.onBackPressed();
    }

    private String getBackStackName() {
        // Example: on an empty stack the device screen is pushed as SECOND_FRAGMENT; if something
        // is already stacked the entry gets no name.
        return (getFragmentManager().getBackStackEntryCount() == 0 ? SECOND_FRAGMENT : null);
    }

    @Override
    public void onShowDeviceControl(SmartDevice device) {
        // 0 = disconnected, 4 = connected
        if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
            // Only smart plugs need a bond check before connecting; other device types connect
            // straight away.
            if (device instanceof SmartPlug) {
                checkBondStateAndConnect((SmartPlug) device);
            } else {
                connectToSelectedDevice(device);
            }
        } else if (device.getState() == BluetoothLeDevice.STATE_CONNECTED) {
            onShowDeviceControlWhenDeviceConnected(device);
        }
    }

    private void onShowDeviceControlWhenDeviceConnected(final SmartDevice device) {
        Fragment fragment = null;
        final SmartDeviceMainWearFragment smartDeviceTabletFragment =
                (SmartDeviceMainWearFragment)getFragmentManager().findFragmentByTag(MAIN_DEVICE_FRAGMENT);
        // Nothing happens when the device screen already showing has the same address as this
        // device. Example: tapping the plug already open keeps the current fragment instead of
        // pushing another.
        if (smartDeviceTabletFragment == null ||
                !device.getAddress().equals(smartDeviceTabletFragment.getAddress())) {
            if (device.getType() == SmartDeviceType.SMART_PLUG) {
                fragment = SmartPlugMainWearFragment.newInstance(device.getAddress());
            } else if (device.getType() == SmartDeviceType.SMART_LITE) {
                fragment = SmartLiteMainWearFragment.newInstance(device.getAddress());
            } else if (device.getType() == SmartDeviceType.SMART_CLIM) {
                fragment = SmartClimMainWearFragment.newInstance(device.getAddress());
            }
            // A device whose type matches none of the three branches leaves fragment null, and
            // only its name is shown as a toast.
            if (fragment != null) {
                // Returning to home before pushing makes any earlier device screen be replaced
                // rather than stacked, and makes the stack empty so getBackStackName yields
                // SECOND_FRAGMENT.
                navigateBackToHomeScreen();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.card_flip_right_in,
                                R.animator.card_flip_right_out,
                                R.animator.card_flip_left_in,
                                R.animator.card_flip_left_out)
                        .replace(getShowResourceLayout(), fragment, MAIN_DEVICE_FRAGMENT)
                        .addToBackStack(getBackStackName())
                        .commit();
            } else {
                Toast.makeText(this, device.getName(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void checkBondStateAndConnect(final SmartPlug device) {
        // A bonded plug connects right away; otherwise the user is asked to pair first.
        if (device.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            connectToSelectedDevice(device);
        } else {
            showPairingRequestedDialog(device);
        }
    }

    private void showPairingRequestedDialog(final SmartPlug device) {
        AlertDialog dialog = new AlertDialog.Builder(this).
                setTitle(String.format(
                        getString(R.string.smart_plug_pairing_requested_title), device.getName())).
                setMessage(R.string.smart_plug_pairing_requested_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the pairing request removes the plug from the app entirely.
                        SmartPadApp.getInstance().removeDevice(device);
                    }
                })
                .setPositiveButton(R.string.pair,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pairing only starts bonding here; the plug is not connected by
                                // this dialog, so it must be chosen again to connect.
                                device.createBond();
                            }
                        }
                )
                .create();
        // Tapping outside the dialog does not dismiss it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void connectToSelectedDevice(final SmartDevice device) {
        device.connect();
        // Clearing earlier listeners first leaves only one state listener, for the most recently
        // chosen device, so an earlier pending connection cannot open its screen later.
        SmartPadApp.getInstance().getEventListner().unregisterAllEvents(this);
        SmartPadApp.getInstance().getEventListner().registerOnStateChangedListener(this, device,
                new BluetoothLeDevice.OnStateChangeListener() {

                    @Override
                    public void onStateChanged() {
                        // Each state change, including intermediate ones, is shown to the user
                        // before the connected check.
                        ConnectionStatePresenter.getInstance().showConnectionState(device);

                        if (device.getState() == BluetoothLeDevice.STATE_CONNECTED) {
                            // The listener is removed once connected, so later state changes on
                            // this device do not open its screen again.
                            SmartPadApp.getInstance().getEventListner().unregisterAllEvents(MainWearActivity.this);
                            onShowDeviceControlWhenDeviceConnected(device);
                        }
                    }
                });
    }

    @Override
    public void onShowGroupControl(final SmartDeviceGroup<?> group) {
        Fragment fragment = null;
        final int groupState = group.getState();
        // The group state is compared with the raw values 0 and 4; any other state is ignored.
        if (groupState == 0) {
            group.connect();
        } else if (groupState == 4) {
            if (group.getDeviceType() == SmartDeviceType.SMART_LITE) {
                fragment = SmartLiteGroupMainFragment.newInstance(group.getId());
            }
            if (fragment != null) {
                // Unlike device screens, a group screen is pushed without first returning home and
                // under the name MAIN_TAG, so navigateBackToHomeScreen only pops it when a
                // SECOND_FRAGMENT entry lies below it.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.animator.card_flip_right_in,
                                R.animator.card_flip_right_out,
                                R.animator.card_flip_left_in,
                                R.animator.card_flip_left_out)
                        .replace(getShowResourceLayout(), fragment)
                        .addToBackStack(MAIN_TAG)
                        .commit();
            } else {
                Toast.makeText(this, group.getName(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRemoveDeviceOrGroupSetting() {

    }

    @Override
    public void onSwipeLeft() {
    }

    @Override
    public void onSwipeRight() {
        onBackPressed();
    }

    @Override
    public void onShowMainScreen() {
        // Replaced without a back stack entry, so back from the home screen does not return to the
        // splash.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new HomeWearFragment()).commit();
    }

    @Override
    public void onDeviceDisconnected(SmartDevice device) {
        ConnectionStatePresenter.getInstance().showConnectionState(device);

        // A disconnect always drops back to home, closing any open device screen.
        navigateBackToHomeScreen();
    }
}
