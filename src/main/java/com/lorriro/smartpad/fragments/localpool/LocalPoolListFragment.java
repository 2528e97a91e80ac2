package com.lorriro.smartpad.fragments.localpool;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.ui.UndoBarController;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Fragment represents section of local pool that can hold device IDs that supports location postion.
 *
 * @see {@link LocalPool}
 */
public class LocalPoolListFragment extends Fragment {

    public static final String TAG = LocalPoolListFragment.class.toString();

    private LayoutInflater mInflater;
    /**
     * List view connected to this local pool.
     */
    private DragSortListView mPoolsListView;
    /**
     * Pool adapter.
     */
    private PoolAdapter mAdapter;
    /**
     * {@link OnShowLoocalPoolListner} instance used to create new fragmens responsible to show local pool.
     */
    private OnShowLoocalPoolListner mShowLocalPool;
    /**
     * Drag & Drop viwe controller.
     */
    private DragSortController mController;
    /**
     * Undo bar controller;
     */
    private UndoBarController mUndoBarController;

    public LocalPoolListFragment() {
        // The inflater comes from the application context in the constructor, so
        // Application.getInstance() must already be available when the fragment is instantiated.
        mInflater = (LayoutInflater) Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_pool_list_fragment, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface, mShowLocalPool stays null, and both
        // the add button and row clicks do nothing.
        if (activity instanceof OnShowLoocalPoolListner) {
            mShowLocalPool = (OnShowLoocalPoolListner) activity;
        }
    }

    @Override
    public void onDestroy() {
        // The adapter registered itself with SmartPadApp, which outlives this fragment.
        if (mAdapter != null) {
            SmartPadApp.getInstance().unregisterObserver(mAdapter);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assign local pool list view.
        mPoolsListView = (DragSortListView) getView().findViewById(R.id.local_pool_list_fragment_list);
        //Add pool button
        Button mAddPoolButton = (Button) getView().findViewById(R.id.local_pool_list_add_pool);


        //Assign view behavior
        mAddPoolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create new fragment responsible for crating a new default pool.
                if (mShowLocalPool != null) {
                    // A new pool is created and handed to a create fragment; the activity decides
                    // how to show that fragment.
                    mShowLocalPool.onShowLocalPoolFragment(LocalPoolCreateFragment.newInstance(SmartPadApp.getInstance().createLocalPool()));
                }
            }
        });

        //Create pool adapter
        if (mAdapter == null) {
            mAdapter = new PoolAdapter(mInflater);
        }
        // The adapter is built once and reused on later resumes; it registers itself with
        // SmartPadApp in its constructor.
        mPoolsListView.setAdapter(mAdapter);

        //Set up dragable controller
        mController = buildController(mPoolsListView);
        mPoolsListView.setFloatViewManager(mController);
        mPoolsListView.setOnTouchListener(mController);
        mPoolsListView.setDragEnabled(true);

        // Update after object was moved.
        mPoolsListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Row positions equal indexes in SmartPadApp.getLocalPools(), because getItem
                // reads that same list.
                mAdapter.moveItem(from, to);
            }
        });

        // Remove pool after it was removed from the list.
        mPoolsListView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // which is the row position, used directly as the index into the app's pool list.
                mAdapter.removeItem(which);
            }
        });

    }

    /**
     * Build controller used to drag and drop items.
     *
     * @param dslv {@link  com.mobeta.android.dslv.DragSortListView}
     * @return Objet of type {@link com.mobeta.android.dslv.DragSortController}
     */
    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        // Drags start only from local_pool_row_layout inside the row.
        controller.setDragHandleId(R.id.local_pool_row_layout);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        // A drag begins on long press, and a fling removes the pool.
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    /**
     * Adater connected to the pool list view.
     */
    private class PoolAdapter extends BaseAdapter implements SmartPadApp.OnItemsChangedListener {

        private LayoutInflater mInflate;

        public PoolAdapter(LayoutInflater inflate) {
            mInflate = inflate;

            // Register for changes
            SmartPadApp.getInstance().registerObserver(this);
        }

        /**
         * Remove item from local pool list.
         *
         * @param which Index of item ro remove.
         * @return Removed local pool.
         */
        public LocalPool removeItem(int which) {
            LocalPool pool = SmartPadApp.getInstance().removeLocalPool(which);
            // Remove item from local pools.
            return pool;
        }

        /**
         * Change possition of item in local pool.
         */
        public void moveItem(int from, int to) {
            // Move pool.
            SmartPadApp.getInstance().moveLocalPool(from, to);
        }

        @Override
        public int getCount() {
            return SmartPadApp.getInstance().getLocalPools().size();
        }

        @Override
        public Object getItem(int index) {
            return SmartPadApp.getInstance().getLocalPools().get(index);
        }

        @Override
        public long getItemId(int index) {
            // The index is used as the id, so ids shift after a move or removal.
            return index;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // All rows share one layout, so any recycled view can be reused as it is.
                view = mInflate.inflate(R.layout.local_pool_fragment_row, viewGroup, false);
            }

            // Set position text
            TextView localPoolText = (TextView) view.findViewById(R.id.local_pool_row_name);
            LocalPool localPool = SmartPadApp.getInstance().getLocalPools().get(position);
            StringBuilder poolNameText = new StringBuilder(localPool.getName());

            // The device count line appears only for non-empty pools. For example, a pool named
            // Home with 3 devices shows Home, then a second line built from the format string with
            // 3.
            if (localPool.getDevicesList().size() > 0) {
                poolNameText.append("\n").append(getString(R.string.local_pool_fragment_devices_pool, localPool.getDevicesList().size()));
            }

            //Set color
            int texColor = getResources().getColor(R.color.device_name);
            // The selected pool is drawn in the highlight color and every other pool in the
            // default name color.
            if (localPool.equals(SmartPadApp.getInstance().getSelecteLocalPool())) {
                texColor = getResources().getColor(R.color.highlighted);
            }

            localPoolText.setTextColor(texColor);
            localPoolText.setText(poolNameText);

            // Attach on click listener
            mPoolsListView.setOnItemClickListener(new DragSortListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, int itemPosition, long id) {
                    if (mShowLocalPool != null) {
                        mShowLocalPool.onShowLocalPoolFragment(LocalPoolSettingsFragment.newInstance(SmartPadApp.getInstance().getLocalPools().get(itemPosition)));
                    }
                }
            });

            return view;
        }

        @Override
        public void onItemsChanged() {
            // Called by SmartPadApp when its items change; it redraws the rows from
            // getLocalPools().
            notifyDataSetChanged();
        }
    }


    /**
     * Show local pool fragment.
     */
    public interface OnShowLoocalPoolListner {

        /**
         * Show local pool fragment.
         *
         * @param localPool Local pool used to display locl pool settings.
         */
        public void onShowLocalPoolFragment(LocalPoolFragment localPool);
    }


}
