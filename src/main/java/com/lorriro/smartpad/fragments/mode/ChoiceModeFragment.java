/*
 * Shows two image buttons that let the user choose an internet mode or a local mode, and forwards
 * each tap to the hosting activity. The activity becomes the listener when the fragment attaches
 * and is released on detach. Taps reach it only between those two callbacks.
 */
package com.lorriro.smartpad.fragments.mode;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;

public class ChoiceModeFragment extends Fragment {

    private ImageView mModeInternetButton;
    private ImageView mModeLocalButton;

    /**
     * The host activity must implement this callback contract. Each button calls exactly one of
     * its methods.
     */
    public interface OnChangeModeListener {
        void onSetModeInternet();

        void onSetModeLocal();
    }

    private OnChangeModeListener mOnChangeModeListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host activity does not implement OnChangeModeListener, this cast throws
        // ClassCastException at attach time, so the mismatch shows up at once rather than on the
        // first tap.
        mOnChangeModeListener = (OnChangeModeListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding on to an activity it no longer
        // belongs to.
        mOnChangeModeListener=null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choice_mode_fragment, container, false);
        mModeInternetButton = (ImageView) view.findViewById(R.id.choice_mode_fragment_mode_internet_button);
        mModeInternetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnChangeModeListener.onSetModeInternet();
            }
        });
        mModeLocalButton = (ImageView) view.findViewById(R.id.choice_mode_fragment_mode_local_button);
        mModeLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnChangeModeListener.onSetModeLocal();
            }
        });
        return view;
    }

}
