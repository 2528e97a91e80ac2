/*
 * Displays a fixed layout with no interaction. The view is inflated without attaching it to the
 * container, and the fragment framework adds it later.
 */
package com.lorriro.smartpad.fragments.web;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;

public class NotAbleFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_able,container,false);
    }
}
