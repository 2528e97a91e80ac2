/*
 * Hosts the app's screens as fragments and turns the callbacks of those fragments, the action bar
 * and the connection layer into fragment transactions, connection actions, pairing dialogs and
 * icon flows. The home fragment is the root in fragment_container, and every other screen is
 * pushed onto the back stack in the container that getShowResourceLayout picks. The first entry
 * above home is named SECOND_FRAGMENT, so navigateBackToHomeScreen can pop straight back to home.
 * Opening a device or group goes through a ConnectionAction whose onConnected pushes the control
 * screen once the connection is up. Pairing uses one shared dialog, a bond-state receiver and a
 * 15-second timeout runnable, and icon changes chain the camera or gallery, a crop and a settings
 * write, with their state kept across recreation.
 */
package com.lorriro.smartpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.app.localpool.LocalPoolManager;
import com.lorriro.smartpad.connectionaction.ConnectionAction;
import com.lorriro.smartpad.connectionaction.DeviceConnectionAction;
import com.lorriro.smartpad.connectionaction.GroupConnectionAction;
import com.lorriro.smartpad.connectionaction.NoneConnectionAction;
import com.lorriro.smartpad.connectionaction.OnRegisterActionListener;
import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.DiscoverFragment;
import com.lorriro.smartpad.fragments.OnReStartDiscoverListener;
import com.lorriro.smartpad.fragments.OnRegisterAutoSelectDeviceListener;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.fragments.account.AccountFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceAddToGroupFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceCreateGroupFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceGroupSettingsFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceSettingsFragment;
import com.lorriro.smartpad.fragments.control.clim.SmartClimMainFragment;
import com.lorriro.smartpad.fragments.control.lite.SmartLiteMainFragment;
import com.lorriro.smartpad.fragments.control.lite.groups.SmartLiteGroupMainFragment;
import com.lorriro.smartpad.fragments.control.plug.EditTemperatureRangeFragment;
import com.lorriro.smartpad.fragments.control.plug.SmartPlugAddEditTimeSlotFragment;
import com.lorriro.smartpad.fragments.control.plug.SmartPlugFirmwareFragment;
import com.lorriro.smartpad.fragments.control.plug.SmartPlugMainFragment;
import com.lorriro.smartpad.fragments.control.plug.SmartPlugTimeSlotsFragment;
import com.lorriro.smartpad.fragments.control.plug.TemperatureRangeFragment;
import com.lorriro.smartpad.fragments.control.sensor.SmartDoorMainFragment;
import com.lorriro.smartpad.fragments.control.sensor.SmartMotionMainFragment;
import com.lorriro.smartpad.fragments.control.wat.SmartWatAddEditTimeSlotFragment;
import com.lorriro.smartpad.fragments.control.wat.SmartWatMainFragment;
import com.lorriro.smartpad.fragments.control.wat.SmartWatTimeSlotsFragment;
import com.lorriro.smartpad.fragments.home.HomeFragment;
import com.lorriro.smartpad.fragments.home.HomeTabletLookFragment;
import com.lorriro.smartpad.fragments.home.SettingsFragment;
import com.lorriro.smartpad.fragments.home.ShowConnectionParingListener;
import com.lorriro.smartpad.fragments.localpool.LocalPoolFragment;
import com.lorriro.smartpad.fragments.localpool.LocalPoolListFragment;
import com.lorriro.smartpad.services.geocoding.GoogleApiLocationNameService;
import com.lorriro.smartpad.services.geocoding.LocationNameService;
import com.lorriro.smartpad.services.update.FirmwareService;
import com.lorriro.smartpad.services.update.HTTPFirmwareService;
import com.lorriro.smartpad.services.weather.LocalWeatherService;
import com.lorriro.smartpad.services.weather.openweathermap.OpenWeatherMapService;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.ConnectionStatePresenter;
import com.lorriro.smartpad.ui.EventControl;
import com.lorriro.smartpad.ui.ProgressDialogConnectionStatePresenter;
import com.lorriro.smartpad.ui.SmartPadActionBar;
import com.lorriro.smartpad.utils.NavigateBetweenScreensUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

/**
 * Main activity of the SmartPad application. If device has a large-sized display (tablet) then application is displayed in "side panel" mode and runs
 * within this activity.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnAddDeviceListener, DiscoverFragment.OnDeviceSelectedListener,
        HomeFragment.OnShowDeviceControlListener, SmartPlugTimeSlotsFragment.OnAddEditSmartPlugTimeSlotsListener,
        SmartWatTimeSlotsFragment.OnAddEditSmartWatTimeSlotsListener, TemperatureRangeFragment.OnEditTemperatureRangeListener,
        OnDeviceDisconnectedListener, OnGroupDisconnectedListener, SmartDeviceSettingsFragment.OnDeviceIconListener,
        SmartDeviceGroupSettingsFragment.OnGroupIconListener, SmartDeviceCreateGroupFragment.OnGroupCreatedListener,
        SmartDeviceAddToGroupFragment.OnGroupUpdatedListener, LocalPoolManager.OnLocalPoolSelectedChangeListner,
        LocalPoolListFragment.OnShowLoocalPoolListner, HomeFragment.OnRemoveDeviceOrGroupListener,
        HomeFragment.OnDeviceSettingsChangeListner,
        OnRegisterActionListener, AccountFragment.AccountScreenListener, SmartPadActionBar.OnChangeActionBarSpinnerListener,
        SmartPadActionBar.OnChangeModeActionListener, ShowConnectionParingListener, SmartDeviceFragment.OnSettingVisible {
    private static final String DIALOG = "Dialog";
    /**
     * Interface that allows listening for "back key pressed" events.
     */
    public static interface OnBackPressedListener {
        /**
         * Called in place of onBackPressed() when "back key pressed" action is performed.
         */
        void onBackPressed();
    }

    /**
     * Interface that allows controlling display of the main menu.
     */
    public static interface OnMenuListener {
        /**
         * Called when main menu should be displayed.
         *
         * @param view
         *            view the menu is shown for.
         */
        void onShowMenu(final View view);

        /**
         * Called when main menu should be hidden.
         */
        void onHideMenu();
    }

    private static final String TAG = Debug.getClassTag(MainActivity.class);

    /**
     * Key of the nested bundle that holds the icon controller state in the saved instance state;
     * ICON_CONTROLLER_TYPE inside it records which subclass wrote it.
     */
    private static final String ICON_CONTROLLER_BUNDLE = "IconController";
    private static final String ICON_CONTROLLER_TYPE = "Type";

    /**
     * Written by onSaveInstanceState and read back in onCreate to choose which icon controller
     * constructor rebuilds the saved state; any other value makes onCreate throw.
     */
    private static final int ICON_CONTROLLER_TYPE_DEVICE = 1;
    private static final int ICON_CONTROLLER_TYPE_GROUP = 2;
    /**
     * Request code for the system enable-Bluetooth prompt. It is distinct from
     * SmartIconController's codes 20, 30 and 40, so onActivityResult can tell the results apart.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Milliseconds a pairing check may run before WaitForPairingRunnable reports it as failed.
     */
    private static final int TIME_WAIT_TO_PAR = 15000;
    /**
     * The single pairing dialog. createPairingMessage builds a new one only when this is null or
     * no longer showing, so a second pairing request that arrives while one is open is dropped.
     */
    AlertDialog dialog;

    /**
     * Set when an icon change starts, cleared after the crop result is handled, and saved and
     * restored across activity recreation so that results from the photo activities still reach
     * it.
     */
    private SmartIconController mSmartIconController;
    /**
     * Pending pairing timeout. It is non-null from onCheckingParingStarted until
     * onCheckingParingEnd runs, and onPause and onResume remove it and post it again.
     */
    private WaitForPairingRunnable mWaitForPairingRunnable;

    /**
     * Back stack name given only to the first entry pushed above home (see getBackStackName);
     * navigateBackToHomeScreen pops inclusively to it.
     */
    private final String SECOND_FRAGMENT = "Second Fragment";
    /**
     * Tag of the device control fragment, which onShowDeviceControlWhenDeviceConnected reads so it
     * does not push the same device twice.
     */
    private final String MAIN_DEVICE_FRAGMENT = "Main Device Fragment";
    private final BluetoothEventsReceiver mBluetoothEventsReceiver = new BluetoothEventsReceiver();
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * onPause checks this flag before calling it.
     */
    private boolean mBluetoothEventsReceiverRegistered = false;
    /**
     * Current connection action. It starts as NoneConnectionAction and is reset to one by
     * unRegisterAction rather than to null.
     */
    private ConnectionAction mConnectionAction = new NoneConnectionAction();
    /**
     * Created with the activity on the main thread, so every posted runnable (pairing timeout,
     * delayed pairing check, pairing dialog) runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Non-null only between a press of Pair in showPairing and the bond outcome, or until onPause;
     * registerBondReceiver replaces any earlier instance.
     */
    private BroadcastReceiver mBondReceiver = null;
    /**
     * Set by the dialog's Pair button before the dialog dismisses itself, so that the dismiss
     * wrapper in createPairingMessage does not also run the cancel path.
     */
    private boolean mButtonPress;

    /**
     * Spinner adapter listing the local pools in the action bar; it is attached at the end of
     * onCreate.
     */
    private LocalPoolNavigationListAdapter mNavigationAdapter;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is shown to the user and ends the activity instead of leaving
        // it half initialised.
        try {
            Log.d(TAG, "onCreate");

            super.onCreate(savedInstanceState);

            // Check if Bluetooth LE is supported
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Without Bluetooth LE the activity ends here, before any service singleton is
                // installed and before the spinner adapter is attached.
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Initialize connection state presenter
            ConnectionStatePresenter.setInstance(new ProgressDialogConnectionStatePresenter(this));

            // Initialize location name service
            LocationNameService.setInstance(new GoogleApiLocationNameService(this));

            // Initialize local weather service
            LocalWeatherService.setInstance(new OpenWeatherMapService());

            // Initialize firmware update service
            FirmwareService.setInstance(new HTTPFirmwareService());
            // The adapter is built before the layout is inflated and handed to the action bar only
            // after the try block.
            mNavigationAdapter = new LocalPoolNavigationListAdapter(this);
            setContentView(R.layout.activity_main);

            // On recreation the fragment manager restores the fragments and back stack on its own,
            // so initFirstScreen is skipped to avoid a second home fragment, and only the icon
            // controller is rebuilt.
            if (savedInstanceState != null) {
                // Restore the instance after screen rotation
                Log.d(TAG, "restoring icon controller state");
                Bundle bundle = savedInstanceState.getBundle(ICON_CONTROLLER_BUNDLE);
                // The bundle is missing when no icon change was in progress at save time, and
                // mSmartIconController then stays null.
                if (bundle != null) {
                    int type = bundle.getInt(ICON_CONTROLLER_TYPE);
                    if (type == ICON_CONTROLLER_TYPE_DEVICE) {
                        mSmartIconController = new SmartDeviceIconController(bundle);
                    } else if (type == ICON_CONTROLLER_TYPE_GROUP) {
                        mSmartIconController = new SmartDeviceGroupIconController(bundle);
                    } else {
                        // Caught by the handler below, which shows the error and finishes the
                        // activity.
                        throw new UnsupportedOperationException(String.format("Unsupported icon controller type %d.", type));
                    }
                }
            } else {
                initFirstScreen();
            }

        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
            finish();
        }
        // Runs after the try block, so it also runs after an exception that already called
        // finish(), but not after the early return for missing Bluetooth LE.
        mSmartPadActionBar.setSpinnerAdapter(mNavigationAdapter);
    }

    /**
     * Adds the home fragment (the tablet variant when isTablet) as the root of fragment_container
     * without a back stack entry, so popping the back stack always comes back to it. The launch
     * intent's extras become its arguments.
     */
    private void initFirstScreen() {
        final HomeFragment homeFragment;

        if (SmartPadApp.getInstance().isTablet()) {
            homeFragment = new HomeTabletLookFragment();
        } else {
            homeFragment = new HomeFragment();
        }

        homeFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().add(R.id.fragment_container, homeFragment).commit();
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "onDestroy");

            super.onDestroy();

        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            Log.d(TAG, "onResume");

            super.onResume();

            ConnectionStatePresenter.getInstance().showConnectionEvents();
            SmartPadApp.getInstance().setLocalPoolSelectedChangeListner(this);
            SmartPadApp.getInstance().onResume();
            // react on bluetooth state changes
            registerReceiver(mBluetoothEventsReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mBluetoothEventsReceiverRegistered = true;
            // onPause removed a pending pairing timeout, so it is posted again here and the full
            // 15 seconds start over after each resume.
            if (mWaitForPairingRunnable != null) {
                mHandler.postDelayed(mWaitForPairingRunnable, TIME_WAIT_TO_PAR);
            }
            // The remote flag is cleared first so that the next resume does not open the web
            // screen again.
            if (SmartPadApp.getInstance().isRemote()) {
                SmartPadApp.getInstance().setIsStartRemote(false);
                showWebScreen();
            } else if (!enableBluetooth()) {
                // Reached only when Bluetooth is already on, that is, when enableBluetooth
                // returned false. indexOf gives -1 for a pool not in the list, and the range check
                // also skips positions the spinner does not have yet, for example position 3 with
                // two items.
                int currentPosition = SmartPadApp.getInstance().getLocalPools().indexOf(SmartPadApp.getInstance().getSelecteLocalPool());
                // select the same local pool after going from web
                if (currentPosition > -1 && currentPosition < mSmartPadActionBar.getNavigationItemCount()) {
                    mSmartPadActionBar.setSelectedNavigationItem(currentPosition);
                }
            }
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    /**
     * Undoes onResume in reverse. It also pops back to home and drops the bond receiver, so a bond
     * outcome that arrives while the activity is paused is not handled here.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            Log.d(TAG, "onPause");
            SmartPadApp.getInstance().setLocalPoolSelectedChangeListner(null);
            SmartPadApp.getInstance().onPause();
            ConnectionStatePresenter.getInstance().hideConnectionEvents();
            if (mBluetoothEventsReceiverRegistered) {
                unregisterReceiver(mBluetoothEventsReceiver);
                mBluetoothEventsReceiverRegistered = false;
            }
            navigateBackToHomeScreen();
            unregisterBondReceiver();
            if (mWaitForPairingRunnable != null) {
                mHandler.removeCallbacks(mWaitForPairingRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessagePresenter.getInstance().showException(e);
        }
    }

    /**
     * Nulling the field lets onPause and each bond outcome call this more than once without
     * unregistering the same receiver twice.
     */
    private void unregisterBondReceiver() {
        if (mBondReceiver != null) {
            unregisterReceiver(mBondReceiver);
            mBondReceiver = null;
        }
    }

    /**
     * Stores the icon controller as a nested bundle tagged with its subclass, which onCreate
     * reads. Any other subclass throws, and nothing here catches it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "onSaveInstanceState");

        if (mSmartIconController != null) {
            Bundle bundle = new Bundle();

            if (mSmartIconController instanceof SmartDeviceIconController) {
                bundle.putInt(ICON_CONTROLLER_TYPE, ICON_CONTROLLER_TYPE_DEVICE);
            } else if (mSmartIconController instanceof SmartDeviceGroupIconController) {
                bundle.putInt(ICON_CONTROLLER_TYPE, ICON_CONTROLLER_TYPE_GROUP);
            } else {
                throw new UnsupportedOperationException(String.format("Unsupported icon controller type %s.", mSmartIconController.getClass()
                        .getName()));
            }

            mSmartIconController.saveInstanceState(bundle);
            outState.putBundle(ICON_CONTROLLER_BUNDLE, bundle);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo results are routed only on RESULT_OK; a cancelled pick, shot or crop leaves the
        // controller set but idle. Only the crop result ends the flow by clearing the controller.
        // The enable-Bluetooth branch runs only when the result is not OK, and it closes the app
        // if the adapter is still off. Exceptions from decoding or copying the photo are shown to
        // the user.
        Log.d(TAG, "onActivityResult");

        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == SmartIconController.REQUEST_PICK_PHOTO) {
                    if (mSmartIconController != null) {
                        mSmartIconController.onPhotoSelected(data);
                    }
                }
                else if (requestCode == SmartIconController.REQUEST_TAKE_PHOTO) {
                    if (mSmartIconController != null) {
                        mSmartIconController.onPhotoTaken(data);
                    }
                }
                else if (requestCode == SmartIconController.REQUEST_CROP_PHOTO) {
                    if (mSmartIconController != null) {
                        mSmartIconController.onPhotoCropped(data);
                        mSmartIconController = null;
                    }
                }
            } else if (requestCode == REQUEST_ENABLE_BT) {
                // user denied BT, close application
                if (!SmartPadApp.getInstance().getBluetoothAdapter().isEnabled()) {
                    finish();
                }
            }
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action is consumed without doing anything, and unknown items fall through to
        // the superclass.
        boolean result;

        switch (item.getItemId()) {
        case android.R.id.home:
            result = true;
            break;
        case R.id.main_menu_local_pools:
            onShowLocalPools();
            result = true;
            break;
        case R.id.main_menu_settings:
            onShowSettings();
            result = true;
            break;
        case R.id.main_menu_account:
            onShowAccount();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Runs a BT LE scan for one second and stops it again.
     */
    private void initializeBluetoothLeViaScanning() {
        // Blocks the calling thread for one second while a scan runs. The finally block stops the
        // scan even when the sleep is interrupted or another exception is shown.
        Log.d(TAG, "initializeBluetoothLeViaScanning");

        @SuppressWarnings("deprecation")
        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.e(TAG, "onLeScan");
            }
        };

        BluetoothAdapter adapter = SmartPadApp.getInstance().getBluetoothAdapter();

        adapter.startLeScan(callback);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        } finally {
            adapter.stopLeScan(callback);
        }
    }

    /**
     * Pushed with a null back stack name, unlike the other screens, so this entry never serves as
     * the pop target of navigateBackToHomeScreen.
     */
    @Override
    public void onShowLocalPoolFragment(LocalPoolFragment fragment) {
        getFragmentManager().beginTransaction().replace(getShowResourceLayout(), fragment).addToBackStack(null).commit();
    }

    /**
     * After popping back to home the stack is normally empty, so getBackStackName gives this entry
     * the SECOND_FRAGMENT name.
     */
    private void onShowAccount() {
        // Clears the back stack before the account screen (log in or out) is shown here.
        navigateBackToHomeScreen();
        getFragmentManager().beginTransaction().replace(getShowResourceLayout(), new AccountFragment()).addToBackStack(getBackStackName()).commit();
    }

    /**
     * Open local pool list fragment with device and group list
     */
    private void onShowLocalPools() {
        Fragment fragment;
        boolean needToOpenLocalPoolsScreen;
        fragment = getFragmentManager().findFragmentById(getShowResourceLayout());
        needToOpenLocalPoolsScreen = !(fragment instanceof LocalPoolListFragment);
        if (needToOpenLocalPoolsScreen) {
            navigateBackToHomeScreen();
            getFragmentManager().beginTransaction().replace(getShowResourceLayout(), new LocalPoolListFragment()).addToBackStack(getBackStackName())
                    .commit();
        }

    }

    /**
     * Returns true when it had to ask the user to turn Bluetooth on; the answer arrives in
     * onActivityResult with REQUEST_ENABLE_BT. onResume skips reselecting the pool in that case,
     * and BluetoothEventsReceiver calls this again whenever Bluetooth turns off.
     */
    private boolean enableBluetooth() {
        boolean result;
        if (!SmartPadApp.getInstance().getBluetoothAdapter().isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Names only the first entry above home. For example, settings pushed over home with 0 entries
     * gets SECOND_FRAGMENT, and a time-slot editor pushed next with 1 entry gets null, so popping
     * inclusively to SECOND_FRAGMENT removes both.
     */
    private String getBackStackName() {
        return getFragmentManager().getBackStackEntryCount() == 0 ? SECOND_FRAGMENT : null;
    }

    /**
     * The discovery screen is pushed only when it is not already on top, after first clearing any
     * other screen back to home.
     */
    @Override
    public void onAddDevice() {
        Log.d(TAG, "onAddDevice");

        Fragment fragment = getFragmentManager().findFragmentById(getShowResourceLayout());

        if (!(fragment instanceof DiscoverFragment)) {
            navigateBackToHomeScreen();
            // Display device discovery page
            getFragmentManager().beginTransaction().replace(getShowResourceLayout(), new DiscoverFragment()).addToBackStack(getBackStackName())
                    .commit();
        }
    }

    /**
     * trigger hands the device to the connection action. Once the connection is up,
     * ShowDeviceControlConnectionAction.onConnected calls onShowDeviceControlWhenDeviceConnected.
     */
    @Override
    public void onShowDeviceControl(SmartDevice device) {
        Log.d(TAG, "onShowDeviceControl");
        // disconnect all other devices
        SmartPadApp.getInstance().disconnectAllDevices(device);
        // connect to selected device
        ConnectionAction action = new ShowDeviceControlConnectionAction(device);
        setConnectionAction(action);
        mConnectionAction.trigger(this);
    }

    /**
     * Chooses the control screen from the device type and pushes it over home under
     * MAIN_DEVICE_FRAGMENT. Types without a branch, such as SMART_ECO_PLUG, get no fragment, and a
     * toast with the device name is shown instead.
     */
    public void onShowDeviceControlWhenDeviceConnected(SmartDevice device) {
        Log.d(TAG, "onShowDeviceControlWhenDeviceConnected");
        Fragment fragment = null;

        SmartDeviceMainFragment mainFragment = (SmartDeviceMainFragment) getFragmentManager().findFragmentByTag(MAIN_DEVICE_FRAGMENT);

        // Compared by address, so reconnecting to the device that is already on screen keeps the
        // current fragment and its back stack.
        if ((mainFragment == null) || !device.getAddress().equals(mainFragment.getAddress())) {
            // Only switch to device control view if the current view does not show the same device
            if (device.getType() == SmartDeviceType.SMART_PLUG) {
                Log.d(TAG, "onShowDeviceControlWhenDeviceConnected::" + ((SmartPlug) device).isRemote());
                // A smart plug flagged as remote opens the firmware screen in place of its normal
                // control screen.
                if (((SmartPlug) device).isRemote()) {
                    fragment = SmartPlugFirmwareFragment.newInstance(device.getAddress());
                } else {
                    fragment = SmartPlugMainFragment.newInstance(device.getAddress());
                }
            } else if (device.getType() == SmartDeviceType.SMART_LITE) {
                fragment = SmartLiteMainFragment.newInstance(device.getAddress());
            } else if (device.getType() == SmartDeviceType.SMART_CLIM) {
                fragment = SmartClimMainFragment.newInstance(device.getAddress());
            } else if (device.getType() == SmartDeviceType.SMART_MOTION) {
                fragment = SmartMotionMainFragment.newInstance(device.getAddress());
            } else if (device.getType() == SmartDeviceType.SMART_DOOR) {
                fragment = SmartDoorMainFragment.newInstance(device.getAddress());
            } else if (device.getType() == SmartDeviceType.SMART_WAT) {
                fragment = SmartWatMainFragment.newInstance(device.getAddress());
            }

            if (fragment != null) {
                // replace home fragment with fragment that can display details for supported devices
                navigateBackToHomeScreen();
                // The local pool spinner stays hidden while a control screen is shown and is made
                // visible again by navigateBackToHomeScreen or onBackPressed.
                mSmartPadActionBar.setSpinnerVisible(View.INVISIBLE);
                getFragmentManager().beginTransaction().replace(getShowResourceLayout(), fragment, MAIN_DEVICE_FRAGMENT)
                        .addToBackStack(getBackStackName()).commit();
            } else {
                // show message for non-supported devices
                Toast.makeText(this, device.getName(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Restores home state before the default pop runs. On a phone this happens when the top entry
     * is the one named SECOND_FRAGMENT, because popping it shows home again. On a tablet it
     * happens when exactly one entry remains, because popping it empties the detail pane, so all
     * devices are disconnected and the menu is hidden.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        String name;
        if (!SmartPadApp.getInstance().isTablet()) {

            if (fm.getBackStackEntryCount() != 0) {
                name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                if (SECOND_FRAGMENT.equals(name)) {
                    mSmartPadActionBar.setSpinnerVisible(View.VISIBLE);
                }
            }
        } else {
            if (fm.getBackStackEntryCount() == 1) {
                SmartPadApp.getInstance().disconnectAllDevices();
                checkIfNeedToHideMenu();
                mSmartPadActionBar.setSpinnerVisible(View.VISIBLE);
            }
        }

        super.onBackPressed();
    }

    /**
     * Overrides default behavior so{@link OnBackPressedListener} can be notified when "back key pressed" action occurs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment is looked up in the same container the screens are pushed into, so on large
        // screens it is the detail pane fragment.
        Fragment fragment = getFragmentManager().findFragmentById(getShowResourceLayout());
        // The fragment is notified once per back key press, on key up. The event is then
        // dispatched as usual.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                && (fragment instanceof OnBackPressedListener)) {
            ((OnBackPressedListener) fragment).onBackPressed();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The group is cast to SmartDeviceGroup<SmartDevice> without a check, as
     * ShowGroupControlConnectionAction requires; the control screen appears from that action's
     * onConnected.
     */
    @Override
    public void onShowGroupControl(SmartDeviceGroup<?> group) {
        Log.d(TAG, "onShowGroupControl");
        setConnectionAction(new ShowGroupControlConnectionAction((SmartDeviceGroup<SmartDevice>) group));
        mConnectionAction.trigger(this);
    }

    /**
     * The five types in isPlug, when discovered in NORMAL_MODE, are not added yet: the user is
     * asked to pair and discovery restarts. Every other device is added at once and the discovery
     * screen is popped. Those of the isPlug types then get a pairing check one second later.
     */
    @Override
    public void onDeviceSelected(DiscoverFragment.DiscoveredDevice discoveredDevice) {
        Log.d(TAG, "onDeviceSelected " + discoveredDevice);

        if (isPlug(discoveredDevice) && discoveredDevice.getDiscoveryResult() == DiscoveryResult.NORMAL_MODE) {
            // start check bluetooth pairing
            showPairingAndScan(this, discoveredDevice.getDevice());
        } else {
            final BluetoothLeDevice device = SmartPadApp.getInstance().addDevice(discoveredDevice.getDevice(), discoveredDevice.getType(),
                    discoveredDevice.getRSSI(), discoveredDevice.getScanRecord());

            getFragmentManager().popBackStack();

            if (isPlug(discoveredDevice)) {
                // start check bluetooth pairing
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "onDeviceSelected-tryToPairSmartPlug");
                        // The cast relies on addDevice returning a SmartPairingDevice for every
                        // type accepted by isPlug.
                        tryToPairSmartPlug((SmartPairingDevice) device);
                    }

                }, 1000);
            }
        }
    }

    /**
     * Covers five device types, including motion, door and wat sensors, not only the plug types.
     */
    private boolean isPlug(DiscoverFragment.DiscoveredDevice discoveredDevice) {
        return (discoveredDevice.getType() == SmartDeviceType.SMART_PLUG) || (discoveredDevice.getType() == SmartDeviceType.SMART_ECO_PLUG)
                || (discoveredDevice.getType() == SmartDeviceType.SMART_MOTION) || (discoveredDevice.getType() == SmartDeviceType.SMART_DOOR)
                || (discoveredDevice.getType() == SmartDeviceType.SMART_WAT);
    }

    /**
     * The pairing listener is set before the action is triggered, so pairing events raised during
     * the connection reach this activity. The action's onConnected disconnects at once and opens
     * no screen; the outcome arrives only through onPairingRequired and the two checking
     * callbacks.
     */
    private void tryToPairSmartPlug(final SmartPairingDevice device) {
        device.setOnPairingRequestedListener(new SmartPairingDevice.OnPairingRequestedListener() {

            @Override
            public void onPairingRequired() {
                Log.d(TAG, "onPairingRequired " + device);
                showPairing(device);
            }

            @Override
            public void onCheckingParingStart() {
                Log.d(TAG, "onCheckingParingStart " + device);
                onCheckingParingStarted(device);
            }

            @Override
            public void onCheckingParingEnd(boolean success) {
                Log.d(TAG, "onCheckingParingEnd " + device);
                MainActivity.this.onCheckingParingEnd(device, success);
            }
        });
        DeviceConnectionAction<SmartPairingDevice> action = new DeviceConnectionAction<SmartPairingDevice>(device) {

            @Override
            public boolean onConnected() {
                Log.d(TAG, "onConnected " + device);
                mDevice.disconnect();
                return true;
            }

        };
        setConnectionAction(action);
        Log.d(TAG, "trigger " + device);
        mConnectionAction.trigger(this);
    }

    /**
     * Public so other code can open settings; it is ignored when settings are already on top.
     */
    public void onShowSettings() {
        Log.d(TAG, "onShowSettings");

        Fragment fragment = getFragmentManager().findFragmentById(getShowResourceLayout());

        if (!(fragment instanceof SettingsFragment)) {
            navigateBackToHomeScreen();

            getFragmentManager().beginTransaction().replace(getShowResourceLayout(), new SettingsFragment()).addToBackStack(getBackStackName())
                    .commit();
        }
    }

    /**
     * Opens the range editor with 1 as the second argument; onEditEcoTemperature passes 2 to the
     * same factory.
     */
    @Override
    public void onEditComfortTemperature(SmartPlug device) {
        Log.d(TAG, "onEditComfortTemperature");

        getFragmentManager().beginTransaction()
                .replace(getShowResourceLayout(), EditTemperatureRangeFragment.newInstance(device.getAddress(), 1))
                .addToBackStack(getBackStackName()).commit();
    }

    @Override
    public void onEditEcoTemperature(SmartPlug device) {
        Log.d(TAG, "onEditEcoTemperature");

        getFragmentManager().beginTransaction()
                .replace(getShowResourceLayout(), EditTemperatureRangeFragment.newInstance(device.getAddress(), 2))
                .addToBackStack(getBackStackName()).commit();
    }

    /**
     * Inner (non-static) class, so onConnected can call the activity's own
     * onShowDeviceControlWhenDeviceConnected with the connected device.
     */
    class ShowDeviceControlConnectionAction extends DeviceConnectionAction<SmartDevice> {

        public ShowDeviceControlConnectionAction(SmartDevice device) {
            super(device);
        }

        @Override
        public boolean onConnected() {
            onShowDeviceControlWhenDeviceConnected(mDevice);
            return true;
        }

    }

    /**
     * Only SMART_LITE groups have a control screen. For any other group type, onConnected shows a
     * toast with the group name instead.
     */
    class ShowGroupControlConnectionAction extends GroupConnectionAction<SmartDevice> {

        public ShowGroupControlConnectionAction(SmartDeviceGroup<SmartDevice> group) {
            super(group);
        }

        @Override
        protected EventControl getEventHelper() {
            // Supplies the app-wide event listener to the group connection logic in
            // GroupConnectionAction.
            return SmartPadApp.getInstance().getEventListner();
        }

        @Override
        public boolean onConnected() {
            Fragment fragment = null;

            if (mGroup.getDeviceType() == SmartDeviceType.SMART_LITE) {
                fragment = SmartLiteGroupMainFragment.newInstance(mGroup.getId());
            }

            if (fragment != null) {
                getFragmentManager().beginTransaction().replace(getShowResourceLayout(), fragment).addToBackStack(getBackStackName()).commit();
                mSmartPadActionBar.setSpinnerVisible(View.INVISIBLE);

            } else {
                // show message for non-supported devices
                Toast.makeText(MainActivity.this, mGroup.getName(), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /**
     * Large-screen layouts place every screen above home in the side detail pane. Otherwise they
     * replace the home fragment in fragment_container, and the back stack brings home back.
     */
    private int getShowResourceLayout() {
        return getResources().getBoolean(R.bool.isBigScreen) ? R.id.detail_container : R.id.fragment_container;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.lorriro.smartpad.OnDeviceDisconnectedListener#onDeviceDisconnected(com.lorriro.smartpad.
     * devices.SmartDevice)
     */
    @Override
    public void onDeviceDisconnected(SmartDevice device) {
        Log.d(TAG, "onDeviceDisconnected");
        ConnectionStatePresenter.getInstance().showConnectionState(device);
        navigateBackToHomeScreen();
    }

    @Override
    public void onGroupDisconnected(SmartDeviceGroup<?> group) {
        Log.d(TAG, "onGroupDisconnected");
        navigateBackToHomeScreen();
    }

    /**
     * Always inspects fragment_container, where home lives, not the container chosen by
     * getShowResourceLayout.
     */
    private void checkIfNeedToHideMenu() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof MainActivity.OnMenuListener) {
            ((OnMenuListener) getFragmentManager().findFragmentById(R.id.fragment_container)).onHideMenu();
        }
    }

    @Override
    public void onPickIcon(SmartDevice device) {
        Log.d(TAG, "onPickIcon");
        // Each request builds a new controller, whose constructor chooses fresh temporary file
        // names, and replaces any unfinished earlier flow.
        mSmartIconController = new SmartDeviceIconController(device);
        mSmartIconController.pickPhoto();
    }

    @Override
    public void onTakePhotoIcon(SmartDevice device) {
        Log.d(TAG, "onTakePhotoIcon");
        mSmartIconController = new SmartDeviceIconController(device);
        mSmartIconController.takePhoto();
    }

    @Override
    public void onRemoveIcon(SmartDevice device) {
        Log.d(TAG, "onPickIcon");
        // The settings are reset directly, with no photo flow, and listeners are told so the lists
        // redraw the default icon.
        SmartSettingsProvider.getSmartDeviceSettings(device).resetDeviceIcon();
        SmartPadApp.getInstance().notifyItemsChanged();
    }

    @Override
    public void onPickIcon(SmartDeviceGroup<?> group) {
        Log.d(TAG, "onPickIcon");
        mSmartIconController = new SmartDeviceGroupIconController(group);
        mSmartIconController.pickPhoto();
    }

    @Override
    public void onTakePhotoIcon(SmartDeviceGroup<?> group) {
        Log.d(TAG, "onTakePhotoIcon");
        mSmartIconController = new SmartDeviceGroupIconController(group);
        mSmartIconController.takePhoto();
    }

    @Override
    public void onRemoveIcon(SmartDeviceGroup<?> group) {
        Log.d(TAG, "onPickIcon");
        SmartSettingsProvider.getSmartGroupSettings(group).resetGroupIcon();
        SmartPadApp.getInstance().notifyItemsChanged();
    }

    /**
     * Confirms creation, returns to home and then disconnects the group's devices.
     */
    @Override
    public void onGroupCreated(SmartDeviceGroup<?> group) {
        Log.d(TAG, "SmartDeviceGroup");
        MessagePresenter.getInstance().showInformation(String.format(getString(R.string.group_created_notification), group.getName()));
        navigateBackToHomeScreen();
        group.disconnect();
    }

    @Override
    public void onGroupUpdated(final SmartDeviceGroup<?> group, SmartDevice device) {
        MessagePresenter.getInstance().showInformation(
                String.format(getString(R.string.group_updated_notification), device.getName(), group.getName()));
        navigateBackToHomeScreen();
    }

    /**
     * popBackStackImmediate runs synchronously, so a caller's next transaction starts from home.
     * When no SECOND_FRAGMENT entry exists, nothing is popped, but the menu is still hidden and
     * the spinner shown.
     */
    private void navigateBackToHomeScreen() {
        Log.d(TAG, "navigateBackToHomeScreen");

        checkIfNeedToHideMenu();
        // clear all fragments above the home screen
        getFragmentManager().popBackStackImmediate(SECOND_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mSmartPadActionBar.setSpinnerVisible(View.VISIBLE);
    }

    /**
     * Only stores the action; callers call trigger themselves when they want it to run.
     */
    public void setConnectionAction(ConnectionAction connectionAction) {
        mConnectionAction = connectionAction;
    }

    /**
     * Replaces the current action and runs it immediately.
     */
    @Override
    public void onRegisterAction(ConnectionAction connectionAction) {
        setConnectionAction(connectionAction);
        mConnectionAction.trigger(this);
    }

    /**
     * Resets to a NoneConnectionAction rather than null, so callers of getRegisterAction still get
     * an object.
     */
    @Override
    public void unRegisterAction() {
        setConnectionAction(new NoneConnectionAction());
    }

    @Override
    public ConnectionAction getRegisterAction() {
        return mConnectionAction;
    }

    /**
     * Identifies the group by type and id strings, which fit in a bundle, so the flow survives
     * recreation. The Bundle constructor reuses the saved temporary file paths, while the group
     * constructor creates new ones through the default superclass constructor.
     */
    private class SmartDeviceGroupIconController extends SmartIconController {
        private final String BUNDLE_GROUP_TYPE = "GroupType";
        private final String BUNDLE_GROUP_ID = "GroupId";
        private final SmartDeviceType mGroupType;
        private final String mGroupId;

        public SmartDeviceGroupIconController(Bundle inState) {
            super(inState);

            Check.Argument.isNotNull(inState, "inState");
            // SmartDeviceType.valueOf throws when the saved string is missing or names no
            // constant.
            mGroupType = SmartDeviceType.valueOf(inState.getString(BUNDLE_GROUP_TYPE));
            mGroupId = inState.getString(BUNDLE_GROUP_ID);
        }

        public SmartDeviceGroupIconController(SmartDeviceGroup<?> group) {
            Check.Argument.isNotNull(group, "group");
            mGroupType = group.getDeviceType();
            mGroupId = group.getId();
        }

        @Override
        public void saveInstanceState(Bundle outState) {
            Check.Argument.isNotNull(outState, "outState");
            super.saveInstanceState(outState);

            outState.putString(BUNDLE_GROUP_TYPE, mGroupType.toString());
            outState.putString(BUNDLE_GROUP_ID, mGroupId);
        }

        @Override
        protected void onPhotoResult(Bitmap bitmap) {
            Check.Argument.isNotNull(bitmap, "bitmap");
            // The settings entry is looked up by the saved type and id rather than by a group
            // object, so it works on a recreated activity.
            SmartSettingsProvider.getSmartGroupSettings(mGroupType, mGroupId).setGroupIcon(bitmap);
        }
    }

    /**
     * Same pattern as the group controller, keyed by device type and address so the flow can be
     * restored from a bundle.
     */
    private class SmartDeviceIconController extends SmartIconController {
        private final String BUNDLE_DEVICE_TYPE = "DeviceType";
        private final String BUNDLE_DEVICE_ADDRESS = "DeviceAddress";
        private final SmartDeviceType mDeviceType;
        private final String mDeviceAddress;

        public SmartDeviceIconController(Bundle inState) {
            super(inState);

            Check.Argument.isNotNull(inState, "inState");
            mDeviceType = SmartDeviceType.valueOf(inState.getString(BUNDLE_DEVICE_TYPE));
            mDeviceAddress = inState.getString(BUNDLE_DEVICE_ADDRESS);
        }

        public SmartDeviceIconController(SmartDevice device) {
            Check.Argument.isNotNull(device, "device");
            mDeviceType = device.getType();
            mDeviceAddress = device.getAddress();
        }

        @Override
        public void saveInstanceState(Bundle outState) {
            Check.Argument.isNotNull(outState, "outState");
            super.saveInstanceState(outState);

            outState.putString(BUNDLE_DEVICE_TYPE, mDeviceType.toString());
            outState.putString(BUNDLE_DEVICE_ADDRESS, mDeviceAddress);
        }

        @Override
        protected void onPhotoResult(Bitmap bitmap) {
            Check.Argument.isNotNull(bitmap, "bitmap");
            // The icon is stored under the saved type and address, so it applies even if the
            // device object was recreated meanwhile.
            SmartSettingsProvider.getSmartDeviceSettings(mDeviceType, mDeviceAddress).setDeviceIcon(bitmap);
        }
    }

    /**
     * Runs the icon flow through outside activities. The camera writes to the temporary photo
     * file, or a gallery pick is re-encoded into it. The crop activity then reads that file and
     * writes the temporary crop file, and the cropped bitmap is passed to onPhotoResult.
     * onActivityResult dispatches each step by these request codes.
     */
    private abstract class SmartIconController {

        // Request codes used for the photo activities
        public static final int REQUEST_TAKE_PHOTO = 20;
        public static final int REQUEST_PICK_PHOTO = 30;
        public static final int REQUEST_CROP_PHOTO = 40;

        // Location of the temporary photo, used for getting a photo from the camera
        private final String BUNDLE_PHOTO_FILE = "PhotoFile";
        private final File mTempPhotoFile;

        // Location of the cropped image (temporary, for intermediate processing)
        private final String BUNDLE_CROP_FILE = "CropFile";
        private final File mTempCropFile;

        protected SmartIconController() {
            // Names the files after the current time in milliseconds; at 12345 ms they would be
            // smartpad_12345.jpg and smartpad_12345_crop.jpg in external storage.
            String name = "smartpad_" + String.valueOf(System.currentTimeMillis());
            mTempPhotoFile = new File(Environment.getExternalStorageDirectory(), name + ".jpg");
            mTempCropFile = new File(Environment.getExternalStorageDirectory(), name + "_crop.jpg");
        }

        /**
         * A missing key restores a null file; saveInstanceState and the photo steps expect both
         * files to be set.
         */
        protected SmartIconController(Bundle inState) {
            Check.Argument.isNotNull(inState, "inState");

            String fileName = inState.getString(BUNDLE_PHOTO_FILE);
            mTempPhotoFile = (fileName == null) ? null : new File(fileName);
            fileName = inState.getString(BUNDLE_CROP_FILE);
            mTempCropFile = (fileName == null) ? null : new File(fileName);
        }

        public void saveInstanceState(Bundle outState) {
            outState.putString(BUNDLE_PHOTO_FILE, mTempPhotoFile.getPath());
            outState.putString(BUNDLE_CROP_FILE, mTempCropFile.getPath());
        }

        /**
         * EXTRA_OUTPUT makes the camera write the full image to the temporary file, so
         * onPhotoTaken crops that file and ignores the result intent.
         */
        public void takePhoto() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }

        public void pickPhoto() {
            Intent intent = new Intent(Intent.ACTION_PICK);

            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.device_icon_menu_gallery_title)), REQUEST_PICK_PHOTO);
        }

        /**
         * The photo is already on disk because of EXTRA_OUTPUT, so only the crop step remains.
         */
        public void onPhotoTaken(Intent result) {
            cropPhoto(Uri.fromFile(mTempPhotoFile));
        }

        /**
         * Copies the picked image into the temporary photo file as a quality-100 JPEG so the crop
         * step works on a local file. An undecodable image sets failed, deletes both temporary
         * files and throws; onActivityResult shows that error, and the crop at the end is then
         * never reached.
         */
        public void onPhotoSelected(Intent result) throws Exception {
            Uri selectedPhoto = result.getData();
            InputStream inputStream = getContentResolver().openInputStream(selectedPhoto);
            OutputStream outputStream = null;
            boolean failed = false;

            try {
                outputStream = new FileOutputStream(mTempPhotoFile);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                if (bitmap == null) {
                    failed = true;
                    throw new UnsupportedOperationException(getString(R.string.selected_photo_decode_failed));
                }

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }

                inputStream.close();

                if (failed) {
                    mTempCropFile.delete();
                    mTempPhotoFile.delete();
                }
            }

            cropPhoto(Uri.fromFile(mTempPhotoFile));
        }

        /**
         * Decodes the crop output and passes it to the subclass. A null bitmap from a missing or
         * undecodable crop file reaches onPhotoResult's null check. Both temporary files are
         * deleted whether or not that succeeds.
         */
        public void onPhotoCropped(Intent result) throws Exception {
            InputStream inputStream = new FileInputStream(mTempCropFile);

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                onPhotoResult(bitmap);
            } finally {
                inputStream.close();
                mTempCropFile.delete();
                mTempPhotoFile.delete();
            }
        }

        /**
         * Asks for a square crop (aspect 1:1) scaled to the icon size. The dimension is rounded
         * up, so 47.5 px becomes 48, and the result is written to the temporary crop file read by
         * onPhotoCropped.
         */
        private void cropPhoto(Uri sourceFile) {
            Intent intent = new Intent("com.android.camera.action.CROP");

            intent.setDataAndType(sourceFile, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            int requiredSize = (int) Math.ceil(getResources().getDimension(R.dimen.device_icon_size));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCropFile));
            intent.putExtra("outputX", requiredSize);
            intent.putExtra("outputY", requiredSize);

            startActivityForResult(intent, REQUEST_CROP_PHOTO);
        }

        /**
         * Subclasses store the final bitmap as the device or group icon.
         */
        protected abstract void onPhotoResult(Bitmap bitmap);
    }

    /**
     * Class used to receive events about Bluetooth state changes
     */
    private class BluetoothEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called when broadcast message is detected
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                Log.d(TAG, "BluetoothEventsReceiver.onReceive (off)");
                enableBluetooth();
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                Log.d(TAG, "BluetoothEventsReceiver.onReceive (on)");
            }
        }
    }

    @Override
    public AccountController getAccountController() {
        return SmartPadApp.getInstance().getAccountController();
    }

    @Override
    public void onShowRemoteAccount() {
        showWebScreen();
    }

    @Override
    public void onChangeActionBarSpinner(int postion) {
        // The spinner position is used directly as an index into getLocalPools(); an index outside
        // the list makes List.get throw.
        SmartPadApp.getInstance().changeSelectedLocalPool(SmartPadApp.getInstance().getLocalPools().get(postion));
    }

    @Override
    public void onChangeModeActionListener() {
        // A logged-in user goes to the web screen; otherwise the account screen opens so the user
        // can log in first.
        if (SmartPadApp.getInstance().getAccountController().isLogin()) {
            showWebScreen();
        } else {
            onShowAccount();
        }
    }

    @Override
    public int getChangeModeActionResources() {
        return R.string.change_state_internet;
    }

    private void showWebScreen() {
        NavigateBetweenScreensUtils.showWebScreen(this);
    }

    @Override
    public void showPairing(final SmartPairingDevice smartPlug) {
        // Posted to the main-thread handler, so the pop and the dialog run on the UI thread after
        // the current message.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                navigateBackToHomeScreen();
                showPairing(MainActivity.this, smartPlug);
            }
        });
    }

    /**
     * Starts the 15-second timeout. If onCheckingParingEnd has not cleared it by then, the
     * runnable reports the check as failed.
     */
    @Override
    public void onCheckingParingStarted(SmartPairingDevice smartPlug) {
        Log.d(TAG, "onCheckingParingStarted");
        mWaitForPairingRunnable = new WaitForPairingRunnable(smartPlug);
        mHandler.postDelayed(mWaitForPairingRunnable, TIME_WAIT_TO_PAR);
    }

    @Override
    public void onCheckingParingEnd(SmartPairingDevice smartPlug, boolean isCorrectPaired) {
        Log.d(TAG, "onCheckingParingEnd. Is corec pair=" + isCorrectPaired + " is device bound state" + smartPlug.getBluetoothDevice().getBondState());

        // Only the first of the real result and the timeout gets past this check, because it
        // clears the field; the later one does nothing. On failure the dialog is offered again for
        // a bonded device, after unBondDevice, or for a device with no bond, while a bond still in
        // progress is left alone.
        if (mWaitForPairingRunnable != null) {
            mHandler.removeCallbacks(mWaitForPairingRunnable);
            mWaitForPairingRunnable = null;
            if (!isCorrectPaired) {
                Log.d(TAG, "onCheckingParingEnd. Bond state:" + smartPlug.getBluetoothDevice().getBondState() + "Show message to remove from pair="
                        + (smartPlug.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) + " ");
                if (smartPlug.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.d(TAG, "onCheckingParingEnd. Unbid start " + smartPlug.unBondDevice());
                    showPairing(this, smartPlug);
                } else if (smartPlug.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                    showPairing(this, smartPlug);
                }

            }
        }
    }

    @Override
    public void onRemoveDeviceOrGroup(SmartDeviceOrGroup smartDevice) {
        // Acts only when something is in detail_container, that is, in the side panel layout, and
        // the removed device or group is connected. It then clears the detail screen.
        Fragment frag = getFragmentManager().findFragmentById(R.id.detail_container);
        if (frag != null) {
            // on tablet remove detail screen
            if (((smartDevice.getDevice() != null) && (smartDevice.getDevice().getState() == BluetoothLeDevice.STATE_CONNECTED))
                    || ((smartDevice.getGroup() != null) && ((smartDevice.getGroup().getState() == BluetoothLeDevice.STATE_CONNECTED)))) {
                navigateBackToHomeScreen();
            }
        }

    }

    @Override
    public void onSettingVisible(View it) {
        // if we are on big screen we have to show settings in action bar
        if (SmartPadApp.getInstance().isTablet()) {
            // tablet have to show menu in action bar.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof MainActivity.OnMenuListener) {
                ((OnMenuListener) getFragmentManager().findFragmentById(R.id.fragment_container)).onShowMenu(it);
            }
        }

    }

    @Override
    public void showAddEditSmartWatTimeSlots(SmartWat wat, int timeSlotIndex) {
        getFragmentManager().beginTransaction()
                .replace(getShowResourceLayout(), SmartWatAddEditTimeSlotFragment.newInstance(wat.getAddress(), timeSlotIndex))
                .addToBackStack(getBackStackName()).commit();
    }

    @Override
    public void showAddEditSmartPlugTimeSlots(SmartPlug plug, int timeSlotIndex) {
        getFragmentManager().beginTransaction()
                .replace(getShowResourceLayout(), SmartPlugAddEditTimeSlotFragment.newInstance(plug.getAddress(), timeSlotIndex))
                .addToBackStack(getBackStackName()).commit();
    }

    @Override
    public void onLocalPoolSelectChange(LocalPool localPool) {
        if (mNavigationAdapter != null) {
            Log.i(TAG, "changeSelectedLocalPool" + localPool.getName());
            mSmartPadActionBar.setSelectedNavigationItem(SmartPadApp.getInstance().getLocalPools().indexOf(localPool));
            mNavigationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the device whose pairing check is being timed; when it runs, it reports that check as
     * failed through onCheckingParingEnd.
     */
    private class WaitForPairingRunnable implements Runnable {

        private final SmartPairingDevice mPairingDevice;

        public WaitForPairingRunnable(SmartPairingDevice smartPlug) {
            mPairingDevice = smartPlug;
        }

        @Override
        public void run() {
            Log.d(TAG, "onCheckingParingEnd. Wait end");
            onCheckingParingEnd(mPairingDevice, false);
        }

    }

    /**
     * On a tablet the home list stays on screen, so the HomeFragment in fragment_container, if
     * present, refreshes its list at once.
     */
    @Override
    public void onDeviceSettingsChanged() {
        if (SmartPadApp.getInstance().isTablet()) {
            Fragment frag = getFragmentManager().findFragmentById(R.id.fragment_container);
            if ((frag != null) && (frag instanceof HomeFragment)) {
                ((HomeFragment) frag).refreshList();
            }
        }

    }

    /**
     * Closing the dialog without Pair removes the device from the app. Pair registers the bond
     * receiver before createBond, so the first bond-state broadcast for this device is not missed.
     */
    private void showPairing(Context context, final SmartPairingDevice device) {
        createPairingMessage(context, device.getName(), new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                SmartPadApp.getInstance().removeDevice(device);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                registerBondReceiver(device);
                device.createBond();
            }
        });
    }

    /**
     * Used for a discovered device that is not yet added. Pair registers it for automatic
     * selection on the current screen and restarts discovery; closing the dialog removes that
     * registration.
     */
    private void showPairingAndScan(Context context, final BluetoothDevice device) {
        createPairingMessage(context, device.getName(), new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterAutoSelectDevice(device);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                registerAutoSelectDevice(device);
                startScanIfDiscoverScreen();
            }
        });
    }

    /**
     * These helpers act only on the fragment currently on top, and only when it implements the
     * matching interface; otherwise they do nothing.
     */
    private void registerAutoSelectDevice(BluetoothDevice device) {
        Fragment frag = getFragmentManager().findFragmentById(getShowResourceLayout());
        if ((frag != null) && (frag instanceof OnRegisterAutoSelectDeviceListener)) {
            ((OnRegisterAutoSelectDeviceListener) frag).registerAutoSelectDevice(device);
        }
    }

    private void unregisterAutoSelectDevice(BluetoothDevice device) {
        Fragment frag = getFragmentManager().findFragmentById(getShowResourceLayout());
        if ((frag != null) && (frag instanceof OnRegisterAutoSelectDeviceListener)) {
            ((OnRegisterAutoSelectDeviceListener) frag).unregisterAutoSelectDevice(device);
        }
    }

    private void startScanIfDiscoverScreen() {
        Fragment frag = getFragmentManager().findFragmentById(getShowResourceLayout());
        if ((frag != null) && (frag instanceof OnReStartDiscoverListener)) {
            ((OnReStartDiscoverListener) frag).restartDiscover();
        }

    }

    /**
     * Cancel does nothing by itself, but the dismissal that follows runs onDismissListener. Pair
     * sets mButtonPress first, so the dismissal after it is skipped. Touches outside do not close
     * the dialog, but the back key still cancels it and so takes the dismiss path.
     */
    private void createPairingMessage(Context context, String name, final DialogInterface.OnDismissListener onDismissListener,
            final DialogInterface.OnClickListener onClickPairListener) {
        if ((dialog == null) || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(context, R.style.ProgressDialogTheme).setTitle(
                    String.format(context.getString(R.string.smart_plug_pairing_requested_title), name))
                    .setMessage(R.string.smart_plug_pairing_requested_message)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // only report the dismissal when the pair button was not pressed
                            if (!mButtonPress) {
                                onDismissListener.onDismiss(dialog);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // do nothing
                        }
                    }).setPositiveButton(R.string.pair, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            mButtonPress = true;
                            onClickPairListener.onClick(arg0, arg1);

                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Reset only after show, so each new dialog starts with Pair not yet pressed.
            mButtonPress = false;
        }
    }

    /**
     * Any earlier receiver is removed first, so only one bond receiver exists at a time, tracking
     * the latest device.
     */
    private void registerBondReceiver(SmartPairingDevice device) {
        unregisterBondReceiver();
        mBondReceiver = new BondReceiver(device);
        registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Receiver with listener for paring device
     *
     */
    class BondReceiver extends BroadcastReceiver {

        /**
         * Device for which we listen for pairing action
         */
        private final SmartDevice mDevice;

        /**
         * @param device
         *            Device for pairing, bond state broadcasts are handled only for this device
         */
        public BondReceiver(SmartDevice device) {
            // Only the device's address is used later, to ignore bond broadcasts for other
            // devices.
            Check.Argument.isNotNull(device, SmartDevice.class.getSimpleName());
            mDevice = device;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only transitions out of BONDING, or from BONDED to NONE, end the watch and
            // unregister the receiver; others such as NONE to BONDING keep it listening. A missing
            // extra reads as Integer.MIN_VALUE, which matches no bond state.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((device != null) && device.getAddress().equals(mDevice.getAddress())) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);

                    Log.d(TAG, String.format("Pairing State %d previous state %d ", state, prevState));

                    // Bonding finished successfully, so the user is told and the receiver stops.
                    if ((state == BluetoothDevice.BOND_BONDED) && (prevState == BluetoothDevice.BOND_BONDING)) {
                        MessagePresenter.getInstance().showInformation(getString(R.string.device_done_paired));
                        unregisterBondReceiver();
                    } else if ((state == BluetoothDevice.BOND_NONE) && (prevState == BluetoothDevice.BOND_BONDING)) {
                        // Bonding failed or was refused, so the pairing dialog is offered again
                        // before this receiver unregisters; pressing Pair registers a new one.
                        showPairing(context, (SmartPairingDevice) mDevice);
                        unregisterBondReceiver();
                    } else if ((state == BluetoothDevice.BOND_NONE) && (prevState == BluetoothDevice.BOND_BONDED)) {
                        Log.d(TAG, "UnPaired");
                        unregisterBondReceiver();
                    }
                }
            }
        }
    }

}
