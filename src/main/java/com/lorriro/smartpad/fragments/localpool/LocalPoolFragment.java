package com.lorriro.smartpad.fragments.localpool;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.MainActivity;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.utils.BackActionModeCallback;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

/**
 * Fragment used to share common view objects and behavior.
 */
public abstract class LocalPoolFragment extends Fragment implements MainActivity.OnBackPressedListener {

    /**
     * Argument holding the pool's index in SmartPadApp's list.
     */
    static final String LOCAL_POOL_INDEX = "local_pool_index";

    /**
     * Local pool view model
     */
    LocalPool mLocalPool;

    /**
     * Represents state of edited pool name.
     */
    private ActionMode mLocalPoolNameActionMode;

    /**
     * Local pool name action mode callback.
     */
    private LocalPoolNameActionModeCallback mLocalPoolNameActionModeCallback;

    /**
     * Test view showing local pool name.
     */
    private TextView mLocalPoolNameText;

    /**
     * Local pool possition fragment.
     */
    protected LocalPoolPositionFragment mLocalPoolPositionFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout must contain local_pool_fragment_name and
        // local_pool_fragment_postion_container, which onResume looks up.
        View view = inflater.inflate(getLayoutRes(), container, false);

        // The callback is created together with the view. onBackPressed and onPause use it without
        // a null check, so they assume onCreateView has run.
        mLocalPoolNameActionModeCallback = new LocalPoolNameActionModeCallback(getActivity());
        return view;
    }

    /**
     * Subclasses responsibility to provide resource layout id.
     *
     * @return ID of resource layout.
     */
    protected abstract int getLayoutRes();

    @Override
    public void onBackPressed() {
        // Finish editing pool name if action mode is enabled
        mLocalPoolNameActionModeCallback.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pool of the list is looked up by its index, as the system recreates fragments without
        // their fields and the pools are reloaded from the settings on every resume.
        if (getArguments() != null) {
            mLocalPool = SmartPadApp.getInstance().getLocalPools().get(getArguments().getInt(LOCAL_POOL_INDEX));
        }
        Check.Argument.isNotNull(mLocalPool, "Local pool");

        // Add group name change click behavior
        mLocalPoolNameText = (TextView) getView().findViewById(R.id.local_pool_fragment_name);
        // The name is read from the pool again on every resume.
        mLocalPoolNameText.setText(mLocalPool.getName());
        mLocalPoolNameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean eventProcessed = false;
                try {
                    if (mLocalPoolNameActionModeCallback != null) {
                        // Keep the mode so finishActionMode can close it later; removeActionMode
                        // clears it when the callback ends the mode.
                        mLocalPoolNameActionMode =
                                getActivity().startActionMode(mLocalPoolNameActionModeCallback);
                        // Marks the name view as selected while it is being edited.
                        view.setSelected(true);

                        eventProcessed = true;
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
                return eventProcessed;
            }
        });


        // Show fragment containing possition properties.
        mLocalPoolPositionFragment = LocalPoolPositionFragment.newInstance(mLocalPool);
        // Each resume replaces the position child fragment with a new one. Subclasses that use
        // mLocalPoolPositionFragment after super.onResume get this new instance. The commit runs
        // asynchronously, so the child's own onResume can come later.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.local_pool_fragment_postion_container, mLocalPoolPositionFragment)
                .commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finish edition of local pool name.
        mLocalPoolNameActionModeCallback.finishActionMode();
    }


    /**
     * Define action mode callback used to edit group name.
     *
     * @see {@link android.view.ActionMode}
     */
    private class LocalPoolNameActionModeCallback extends BackActionModeCallback {

        /**
         * Max length of pool name.
         */
        private static final int MAX_LENGHT_POOL_NAME = 20;

        /**
         * {@inheritDoc}
         */
        public LocalPoolNameActionModeCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected String getName() {
            return mLocalPool.getName();
        }

        @Override
        protected int getEditMenuId() {
            return R.id.group_name_menu_edit;
        }

        @Override
        protected int getEditNameId() {
            return R.id.group_name_edit_edit;
        }

        @Override
        protected void createMenu(Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.group_name_menu, menu);
        }

        @Override
        protected int getMaxDeviceNameLength() {
            return MAX_LENGHT_POOL_NAME;
        }

        @Override
        protected NameEditListener createNameEditor(BackActionModeCallback callback) {
            return new LocalPoolNameEditListener(callback);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            Log.d("TEST", "onActionItemClicked");

            switch (menuItem.getItemId()) {
                case R.id.group_name_menu_edit: {
                    // Finish edition of local pool name.
                    mode.finish();
                    return true;
                }

                default:
                    return false;
            }
        }

        @Override
        protected void removeActionMode() {
            // Clearing the reference turns a later finishActionMode call into a no-op.
            mLocalPoolNameActionMode = null;
            mLocalPoolNameText.setSelected(false);
        }
    }

    /**
     * {@link com.lorriro.smartpad.utils.BackActionModeCallback.NameEditListener} implementation used to listen for
     * local pool name changes.
     */
    private class LocalPoolNameEditListener extends BackActionModeCallback.NameEditListener {

        public LocalPoolNameEditListener(BackActionModeCallback callback) {
            super(callback);
        }

        @Override
        protected void setName(String localPoolName) {
            // Update pool name
            SmartPadApp.getInstance().changeLocalPool(mLocalPool, localPoolName);
            // Update name
            mLocalPoolNameText.setText(localPoolName);
        }

        @Override
        protected void finishActionMode() {
            // The null check makes repeated calls harmless, whether from back press, pause, or the
            // callback itself.
            if (mLocalPoolNameActionMode != null) {
                mLocalPoolNameActionMode.finish();
                mLocalPoolNameActionMode = null;
            }
        }
    }
}
