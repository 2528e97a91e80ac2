/*
 * Shows a device's firmware revision and offers an update button, running the update through a
 * task that a subclass supplies. A FirmwareUpdatesManager decides whether the button is shown and
 * which firmware type to use. The fragment creates that manager itself when it has no parent, and
 * otherwise takes it from a SmartDeviceMainFragment grandparent. A click, or a forced automatic
 * update, goes to UpdateHelper. The helper fetches and caches the firmware, sizes the progress
 * dialog and starts the task. The task then reports back through showFirmwareProgressMessage,
 * updateFirmwareProgress and finishUpdate.
 */
package com.lorriro.smartpad.fragments.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.firmaware.CheckFirmwareUpdates;
import com.lorriro.smartpad.firmaware.FirmwareUpdatesManager;
import com.lorriro.smartpad.firmaware.UpdateTask;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.services.update.AvailableFirmwareListener;
import com.lorriro.smartpad.services.update.Firmware;
import com.lorriro.smartpad.services.update.FirmwarePersister;
import com.lorriro.smartpad.services.update.FirmwareService;
import com.lorriro.smartpad.services.update.FirmwareType;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.WakeLockHelper;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

public abstract class SmartDeviceFirmwareFragment<T extends SmartDevice> extends SmartDeviceFragment<T>
        implements UpdateTask.UpdateTaskListener, CheckFirmwareUpdates {
    private static final String TAG = Debug.getClassTag(SmartDeviceFirmwareFragment.class);

    /**
     * Used twice, in milliseconds: as the delay before re-reading the device after resume, and as
     * the retry interval of startAutoUpdate.
     */
    private static final long TIME_TO_READ_FIRMWARE = 1000; // 1 sec

    /**
     * Built with the looper of the thread that constructs the fragment; it runs the delayed device
     * reads posted in onResume.
     */
    private final Handler mHandler = new Handler();
    /**
     * Recreated in every onResume and null before the first one, which is one of the conditions
     * startAutoUpdate waits on.
     */
    private UpdateHelper mUpdateHelper = null;

    private WakeLockHelper mWakeLockHelper;
    private ProgressDialog mProgressDialog;
    private Button mUpdateDeviceButton;

    /**
     * The running task, cleared in finishUpdate; UpdateHelper.cancel only acts while it is
     * non-null.
     */
    private UpdateTask mTask;

    /**
     * Set when an update starts and cleared in finishUpdate, or when no firmware is found, so a
     * second click is ignored while a task runs.
     */
    private boolean mIsUpdating = false;

    /**
     * Either created and owned here, when there is no parent fragment, or borrowed from the
     * grandparent main fragment.
     */
    private FirmwareUpdatesManager updatesManager;
    private boolean isAutoUpdateEnabled;
    private AvailableFirmwareListener mAvailableFirmwareListener;
    private AvailableFirmwareListener mAvailableRemoteFirmwareListener;
    
    private AlertDialog confirmAutoUpdateDialog;
    /**
     * Posts the retries of startAutoUpdate; onDetach clears its queue and sets it to null.
     */
    private Handler updateHandler = new Handler();
    /**
     * Set by showUpdate once a manager exists; automatic updates wait for it.
     */
    private boolean updateIsReady = false;
    private View updateMargin;

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Leaving the screen cancels any task in progress.
        if (mUpdateHelper != null) {
            mUpdateHelper.cancel();
        }
    }

    @Override
    public void onDetach() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        if (updatesManager != null) {
            updatesManager.removeOnUpdateAvailableListener(this);
            // Event registration is undone only for a manager this fragment created itself; a
            // borrowed manager stays registered for its owner.
            if (getParentFragment() == null) {
                updatesManager.unregisterEvents();
            }
        }
        
        if (updateHandler != null) {
            // Drops pending automatic-update retries so they do not fire after detach.
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }
        super.onDetach();
    }
    
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	// The manager is taken from a SmartDeviceMainFragment grandparent. Shown on its own (a plug
    	// in its update image, see MainActivity) the fragment checks for updates itself.
    	if(getParentFragment() == null){
    	  updatesManager = new FirmwareUpdatesManager(this, activity, getDevice(), getEventsHelper());
    	  updatesManager.addOnUpdateAvailableListener(this);
    	  updatesManager.checkUpdates();
    	} else if(getParentFragment().getParentFragment() instanceof SmartDeviceMainFragment){
  	      updatesManager  = ((SmartDeviceMainFragment)getParentFragment().getParentFragment()).getUpdateManage();

  	      // A forced update is requested at once; startAutoUpdate reposts itself until onResume
  	      // has built the views.
  	      if(updatesManager.isForceUpdate()){
  	    	startAutoUpdate();
  	      }
  	      // Listens only while no update is known; if one is already available, the showUpdate
  	      // call in onResume shows the button directly.
  	      if(!updatesManager.getUpdateAvailableStatus()){
  	    	updatesManager.addOnUpdateAvailableListener(this);
  	      }
  	    }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.smart_device_firmware_fragment, container, false);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        final View view = getView();
        final T device = super.getDevice();

        TextView firmwareRevisionTextView = (TextView) view.findViewById(R.id.smart_device_firmware_fragment_revision);

        updateMargin = view.findViewById(R.id.smart_device_firmware_fragment_update_margin); 
        
        mUpdateDeviceButton = (Button) view.findViewById(R.id.smart_device_firmware_fragment_update_button);
        // showUpdate below calls into this helper, so it must exist before that call.
        mUpdateHelper = new UpdateHelper();

        final TextView firmwareRevisionTextView1 = firmwareRevisionTextView;
        
        // Keeps the label current whenever the revision value changes.
        getEventsHelper().registerOnValueChangedListener(view, device.firmwareRevision(), new ObservableValue.OnValueChangedListener<String>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<String> firmwareRevision) {
                showFirmwareRevision(device, firmwareRevisionTextView1, firmwareRevision);
            }
        });
        
        // Shows the value already captured, so the label is filled before the delayed read
        // completes.
        showFirmwareRevision(device, firmwareRevisionTextView, device.firmwareRevision().captureValue());

        Context context;
            context = getActivity();
        
        mWakeLockHelper = new WakeLockHelper(context);

        // Rebuilt on each resume, with the device name in its message.
        createProgressDialog(context);

        mUpdateDeviceButton.setOnClickListener(mUpdateHelper);
        
        // Sets the button visibility and the firmware type, and marks the fragment ready for an
        // automatic update.
        showUpdate(updateMargin, mUpdateDeviceButton);

        // After 1000 ms it asks the device for its revision again, and reads the firmware only
        // when the device supports firmware types.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                device.firmwareRevision().read();

                if (device.isFirmwareTypeSupported()) {
                    device.firmware().read();
                }
            }
        }, TIME_TO_READ_FIRMWARE);
        
    }

    @Override
    public void onUpdateAvailable() {
    	showUpdate(updateMargin, mUpdateDeviceButton);
    }
    
    @Override
    public void onFinish() {
    	showUpdate(updateMargin, mUpdateDeviceButton);
    }
    
    @Override
    public boolean startAutoUpdate() {
    	Log.e(TAG, "startAutoUpdate");
    	
    	// Example: a forced update found in onAttach runs before onResume, so mUpdateHelper is
    	// still null; the call is retried every 1000 ms until showUpdate has set updateIsReady.
    	if(mUpdateHelper == null || !updateIsReady || mUpdateDeviceButton == null || updatesManager == null){
    		Log.e(TAG, "Auto update delayed");
    		updateHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					startAutoUpdate();
				}
			}, TIME_TO_READ_FIRMWARE);
    	} else {
    		// Refreshes the type so the simulated click fetches the firmware the manager currently
    		// selects.
    		mUpdateHelper.setFirmwareType(updatesManager.getFirmwareType());
    		
    		Handler mainHandler = new Handler(Looper.getMainLooper());
    		// The click is posted to the main looper because it shows the dialog and touches
    		// views.
    		mainHandler.post(new Runnable() {
    			   public void run() {
    				   mUpdateHelper.onClick(mUpdateDeviceButton);
    			   }
    		});

    		// Means update has been started
    		if(updatesManager != null ){
    		  // Clears the forced flag so a later attach does not start the update again.
    		  updatesManager.setUpdateForced(false);
    		}
    	}
      // Returns true whether the update was started or only deferred.
      return true;
    }
    
    @Override
    public FirmwareType getDeviceType(Version existingVersion, byte[] firmwareHeader) {
    	return getFirmwareType(existingVersion, firmwareHeader);
    }

    private void createProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        mProgressDialog.setMessage(
                String.format(getString(R.string.firmware_updating), getDevice().getName()));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);
        // A null format hides the "current/max" count text and leaves only the percentage.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Cancelling the dialog, for example with Back, cancels the running task through the
        // helper.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mUpdateHelper.cancel();
            }
        });
    }

    @Override
    public void showFirmwareProgressMessage() {
            
            mProgressDialog.show();
            
            // Keeps the device awake during the transfer; finishUpdate releases it.
            mWakeLockHelper.setEnabled(true);
    }

    @Override
    public void updateFirmwareProgress(Integer value) {
            
            // The dialog maximum is the firmware length in bytes, so the value is measured against
            // that count.
            mProgressDialog.setProgress(value);
    }

    @Override
    public void finishUpdate(boolean success) {
        mWakeLockHelper.setEnabled(false);
        mTask = null;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Clears the guard after both success and failure, so the button can start a new update.
        mIsUpdating = false;

        // Disconnects only after a successful update, and only for subclasses that opt in.
        if (success && isShouldDisconnectAfterUpdate()) {
            getDevice().disconnect();
        }
    }

    protected abstract UpdateTask createUpdateTask();

    /**
     * A subclass can override this to stop before a task is created; by then the firmware has
     * already been fetched and cached.
     */
    protected boolean queryUpdate() {
        return true;
    }

    private void showFirmwareRevision(T device, TextView firmwareRevisionTextView, ObservableValue.CapturedValue<String> firmwareRevision) {
        Check.Argument.isNotNull(device, "device");

        // Without a captured value the "missing" text is shown; otherwise the revision is inserted
        // into an HTML-formatted string.
        if (!firmwareRevision.hasValue()) {
            firmwareRevisionTextView.setText(R.string.firmware_version_missing);
        } else {
            firmwareRevisionTextView.setText(Html.fromHtml(String.format(
                    getString(R.string.firmware_version_found), firmwareRevision.getValue())));
        }

    }
    
    private void showUpdate(View updateMargin, Button updateDeviceButton)
	  { 
		  // Hidden by default, and hidden as well when there is no manager.
		  int visibility = View.GONE;
		  if(updatesManager != null){
	         
	        // Passes the current type to the helper so the next click uses it.
	        mUpdateHelper.setFirmwareType(updatesManager.getFirmwareType());
	        
	        if(updatesManager.getUpdateAvailableStatus()){
	        	visibility = View.VISIBLE;
	        }
		  	
		  	updateMargin.setVisibility(visibility);
		  	updateDeviceButton.setVisibility(visibility);
		  	
		  	// Set only on this branch, so automatic updates keep retrying while no manager exists.
		  	updateIsReady = true;
        } else {
		  Log.e(TAG, "Cannot read wheather update is available or not, caused of UpdateManager is null");
	  	  updateMargin.setVisibility(visibility);
		  updateDeviceButton.setVisibility(visibility);
        }
	  }

    protected abstract FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader);

    @Override
    public void showUpdateFailMessage(int messageRes) {
        MessagePresenter.getInstance().showInformation(getString(messageRes));
    }

    protected boolean isShouldDisconnectAfterUpdate() {
        return false;
    }

    @Override
    public boolean isSafeUpdateMode() {
        return SmartSettingsProvider.getSmartPadSettings().isSafeUpdateMode();
    }

    /**
     * Serves both as the button's click listener and as the path that startAutoUpdate calls
     * directly.
     */
    private class UpdateHelper implements View.OnClickListener {
        /**
         * Lock held only while cancelling the task.
         */
        private final Object mSyncRoot = new Object();

        private Firmware mFirmware;
        private FirmwareType mFirmwareType;

		public void setFirmwareType(FirmwareType firmwareType) {
			mFirmwareType = firmwareType;
		}
		
		@Override
        public void onClick(View v) {
            try {
                // Ignores clicks while an update is already in progress.
                if (mIsUpdating) {
                    return;
                }
                

                // Set before the lookup, so any click that arrives meanwhile returns early.
                mIsUpdating = true;

                // -- collecting firmware binary data
                mFirmware = FirmwareService.getInstance().getFirmwareAvailable(mFirmwareType);
                // Finding no firmware for the type resets the guard without any message.
                if (mFirmware != null) {
                    
                    // -- caching firmware to persister
                    FirmwarePersister.getInstance().addFirmware(getDevice(), mFirmware.getContent());

                    if (queryUpdate()) {
                        // Example: a 65,536-byte image makes the dialog count from 0 to 65536.
                        mProgressDialog.setMax(mFirmware.getContent().length);
                        mTask = createUpdateTask();
                        mTask.beginUpdate(mFirmware);
                        
                    }
                } else {
                    mIsUpdating = false;
                }
            } catch (Exception e) {
                mIsUpdating = false;
                MessagePresenter.getInstance().showException(e);
            }
        }

        public void cancel() {
            synchronized (mSyncRoot) {
                if (mTask != null) {
                    mTask.cancelUpdate();
                }
            }
        }
    }
}
