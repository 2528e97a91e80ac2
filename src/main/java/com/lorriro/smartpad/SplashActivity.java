/*
 * Launch screen that waits about three seconds, then asks the navigation helper for the correct
 * screen, passing a log listener that navigates again once login state changes. It finishes early
 * when the app's task already holds other activities, navigates at once when restored from saved
 * state, and keeps a location listener registered while it is visible. onResume starts the timer
 * and the location registration, and onPause cancels and undoes both, so each visible period gets
 * a fresh timer.
 */
package com.lorriro.smartpad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.services.location.LocationListener;
import com.lorriro.smartpad.services.location.LocationService;
import com.lorriro.smartpad.utils.NavigateBetweenScreensUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SplashActivity extends Activity {

    private static final String TAG = Debug.getClassTag(SplashActivity.class);

    /**
     * Created on the thread that builds the activity, the main thread, so posted work runs on the
     * UI thread.
     */
    private final Handler mHandler = new Handler();
    private Timer mTimer = null;
    private final HelperLocationListener mLocationListener = new HelperLocationListener();
    /**
     * Tracks registration so that add and remove each happen at most once per pairing.
     */
    private boolean mLocationListenerAdded = false;
    private SplashScreenLogListener mSplashScreenLogListener = new SplashScreenLogListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Log.d(TAG, "onCreate");
            super.onCreate(savedInstanceState);
            Fabric.with(this, new Crashlytics());
            // When needStartApp is false the activity is finished, though the rest of onCreate
            // still runs.
            if (!needStartApp()) {
                finish();
            }
            // A non-null bundle means the activity is being recreated, so navigation happens at
            // once instead of waiting for the timer.
            if (savedInstanceState != null) {
                NavigateBetweenScreensUtils.navigateToCorrectScreen(mSplashScreenLogListener, this);
            }
            if (getResources().getBoolean(R.bool.isBigScreen)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            setContentView(R.layout.activity_splash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans up to 1024 running tasks and judges only the first one whose base activity belongs to
     * this package. It returns true when that task holds exactly one activity, false otherwise,
     * and true when no task matches. For example, a task with three activities gives false, so the
     * splash is closed.
     */
    private boolean needStartApp() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1024);
        if (!services.isEmpty()) {
            String ourAppPackageName = getPackageName();

            final int lenServices = services.size();
            for (int i = 0; i < lenServices; i++) {
                ActivityManager.RunningTaskInfo info = services.get(i);
                String topPackageName = info.baseActivity.getPackageName();
                if (ourAppPackageName.equals(topPackageName)) {
                    if (info.numActivities == 1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            addLocationListener();

            // A new Timer is made each time because onPause cancels the previous one, and a
            // cancelled Timer cannot schedule again.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The TimerTask runs on the timer's own thread, so navigation is posted to
                        // the main-thread handler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NavigateBetweenScreensUtils.navigateToCorrectScreen(mSplashScreenLogListener, SplashActivity.this);
                                } catch (Exception e) {
                                    MessagePresenter.getInstance().showException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        MessagePresenter.getInstance().showException(e);
                    }
                }
            }, 3000); // Force start after ~3sec

        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Cancelling stops a pending navigation if the screen leaves before the three seconds
            // pass.
            mTimer.cancel();
            removeLocationListener();
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }


    /**
     * Register on location updates. Method is synchronized.
     */
    private synchronized void addLocationListener() {
        if (!mLocationListenerAdded) {
            LocationService.getInstance().addLocationListener(mLocationListener);
            mLocationListenerAdded = true;
        }
    }

    /**
     * Unregister from location updates. Method is synchronized.
     */
    private synchronized void removeLocationListener() {
        if (mLocationListenerAdded) {
            LocationService.getInstance().removeLocationListener(mLocationListener);
            mLocationListenerAdded = false;
        }
    }

    /**
     * Helpers class only to register on location updates.
     */
    private class HelperLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            //Helpers class only to register on location updates. No need process this event.
        }
    }

    /**
     * Removes itself before navigating, so a later state change does not navigate a second time.
     */
    private class SplashScreenLogListener implements AccountController.LogListener {

        @Override
        public void userChangedState(int loginState) {
            SmartPadApp.getInstance().getAccountController().removeLogListener(this);
            NavigateBetweenScreensUtils.navigateToCorrectScreen(loginState, SplashActivity.this);
        }
    }
}
