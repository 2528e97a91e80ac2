package com.lorriro.smartpad.fragments.localpool;

import android.os.Bundle;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.localpool.LocalPool;

/**
 * Fragment represents settings of local pool.
 *
 * @see {@link LocalPool}
 */
public class LocalPoolSettingsFragment extends LocalPoolFragment {

    /**
     * Create new instance of local pool settings fragment. {@link LocalPoolSettingsFragment}
     *
     * @param localPool Local pool to show.
     * @return New LocalPoolSettingsFragment instance.
     */
    public static LocalPoolSettingsFragment newInstance(LocalPool localPool) {
        // The arguments carry the pool's index, by which LocalPoolFragment.onResume finds it again.
        LocalPoolSettingsFragment fragment = new LocalPoolSettingsFragment();
        fragment.mLocalPool = localPool;
        Bundle arguments = new Bundle();
        arguments.putInt(LOCAL_POOL_INDEX, SmartPadApp.getInstance().getLocalPools().indexOf(localPool));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display local pool if this instance is working on phone
        if (!SmartPadApp.getInstance().isTablet()) {
            // On phones the devices list is placed inside this fragment's container. On tablets it
            // is not added here. The list takes this fragment's pool when it resumes.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.local_pool_fragment_container, LocalPoolDevicesFragment.newInstance(mLocalPool))
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.local_pool_fragment;
    }
}
