package com.lorriro.smartpad.fragments.localpool;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.localpool.LocalPool;

/**
 * Local Pool Fragment is used to create single local pool.
 *
 * @see {@link LocalPool}
 */
public class LocalPoolCreateFragment extends LocalPoolFragment {

    /**
     * Log tag.
     */
    private static final String TAG = LocalPoolCreateFragment.class.toString();

    /**
     * Local pool postion comunicator.
     */
    private Location mLocation;

    /**
     * Create new instance of local pool creater fragment. {@link LocalPoolCreateFragment}
     *
     * @param localPool Local pool to create.
     * @return New LocalPoolCreateFragment instance.
     */
    public static LocalPoolCreateFragment newInstance(LocalPool localPool) {
        // The pool is not in the list yet, so it is kept in a field only.
        LocalPoolCreateFragment localPoolFragment = new LocalPoolCreateFragment();
        localPoolFragment.mLocalPool = localPool;
        return localPoolFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without its field, the screen starts a new pool, as the add
        // button of the list does.
        if (mLocalPool == null) {
            mLocalPool = SmartPadApp.getInstance().createLocalPool();
        }
    }

    @Override
    public void onResume() {
        // super.onResume creates mLocalPoolPositionFragment, so it has to run before
        // startPositionScaning is called below.
        super.onResume();

        // Add button behavior
        getView().findViewById(R.id.local_pool_fragment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hand the pool to SmartPadApp before this fragment is popped off the back stack.
                SmartPadApp.getInstance().addLocalPool(mLocalPool);
                // Close current fragment
                getFragmentManager().popBackStack();
            }
        });

        // Start position scaning.
        mLocalPoolPositionFragment.startPositionScaning(getString(R.string.local_pool_position_fragment_looking_for_position));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.local_pool_create_fragment;
    }
}
