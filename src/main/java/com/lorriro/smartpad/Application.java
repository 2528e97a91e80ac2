/*
 * Sets up process-wide services when the Android application starts. It stores itself as the
 * static instance and installs the message presenter, the bitmap and firmware persisters and the
 * location service as singletons. It then initializes SmartPadApp and hands it the account
 * controller built by the subclass, which only has to supply getAccountController.
 */
package com.lorriro.smartpad;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.ToastMessagePresenter;
import com.lorriro.smartpad.services.bitmap.BitmapPersister;
import com.lorriro.smartpad.services.bitmap.InternalStorageBitmapPersister;
import com.lorriro.smartpad.services.location.LocationService;
import com.lorriro.smartpad.services.location.NetworkGpsLocationService;
import com.lorriro.smartpad.services.update.FirmwarePersister;
import com.lorriro.smartpad.services.update.InternalStorageFirmwarePersister;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public abstract class Application extends android.app.Application {

    private static final String TAG = Debug.getClassTag(Application.class);

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static Application mInstance;

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            mInstance = this;

            MessagePresenter.setInstance(new ToastMessagePresenter(this));

            BitmapPersister.setInstance(new InternalStorageBitmapPersister(this));
            FirmwarePersister.setInstance(new InternalStorageFirmwarePersister(this));

            LocationService.setInstance(new NetworkGpsLocationService(this));

            // SmartPadApp must be initialized before getInstance is used on the next line, where
            // the subclass's controller is requested and handed over.
            SmartPadApp.initialize(this);
            SmartPadApp.getInstance().setAccountController(getAccountController());
        } catch (Throwable t) {
            Log.e(TAG, "An error occurred when creating an application.", t);
            throw new RuntimeException("An error occurred when creating an application.", t);
        }
    }

    protected abstract AccountController getAccountController();

    public static Application getInstance() {
        return mInstance;
    }
}
