/*
 * A Handler on the creating thread runs mShowMainScreen three seconds after each onResume, and
 * onPause removes it. A pause before then cancels the switch, and the next resume waits the full
 * time again. The listener is the hosting activity, held only between onAttach and onDetach.
 */
package com.lorriro.smartpad.wear.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;

/**
 * Wear splash: shows the app name for about 3 s, then asks the activity to show the main screen.
 * The wait restarts on every resume and is dropped on pause, as on the phone splash.
 */
public class SplashWearFragment extends Fragment {
    private static final long SPLASH_TIME = 3000; // ~3 sec

    private final Handler mHandler = new Handler();
    private OnShowMainScreenListener mShowMainScreenListener;

    private final Runnable mShowMainScreen = new Runnable() {
        @Override
        public void run() {
            try {
                // With no listener, because the activity lacks the interface or has detached, the
                // delay ends without doing anything.
                if (mShowMainScreenListener != null) {
                    mShowMainScreenListener.onShowMainScreen();
                }
            } catch (Exception e) {
                // Any failure in the switch is shown through MessagePresenter instead of leaving
                // the Handler callback.
                MessagePresenter.getInstance().showException(e);
            }
        }
    };

    public interface OnShowMainScreenListener {
        void onShowMainScreen();
    }

    public SplashWearFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnShowMainScreenListener) {
            mShowMainScreenListener = (OnShowMainScreenListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that a late callback cannot reach an activity that is no longer attached.
        mShowMainScreenListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_wear_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.postDelayed(mShowMainScreen, SPLASH_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mShowMainScreen);
    }
}
