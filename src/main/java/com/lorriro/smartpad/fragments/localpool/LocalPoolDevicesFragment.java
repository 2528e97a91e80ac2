package com.lorriro.smartpad.fragments.localpool;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.app.localpool.LocalPool;
import com.lorriro.smartpad.devices.SmartDevice;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import pl.zalbeno.utils.Check;

/**
 * Fragment represents section of local pool settings. It is used to create and manipulate set of devices set.
 *
 * @see {@link LocalPool}
 */
public class LocalPoolDevicesFragment extends Fragment {

    public static final String TAG = LocalPoolDevicesFragment.class.toString();
    /**
     * List view containing devices from this pool.
     */
    private DragSortListView mDevices;
    /**
     * Contorler used to drag & drop and manage devices.
     */
    private DragSortController mController;
    /**
     * Adapter connected to {@code mDevices}
     */
    private LocalPoolDevicesAdapter mAdapter;
    /**
     * Local pool represented by this fragment.
     */
    private LocalPool mLocalPool;

    /**
     * Create new instance of mLocalIPool devices fragment. {@link LocalPoolDevicesFragment}
     *
     * @param localPool Local pool represented.
     * @return new fragment instance.
     */
    public static LocalPoolDevicesFragment newInstance(LocalPool localPool) {
        // onResume takes the host's pool, which outlives a recreation and a reload of the pools.
        LocalPoolDevicesFragment fragment = new LocalPoolDevicesFragment();
        fragment.mLocalPool = localPool;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_pool_devices_fragment, container, false);
        return view;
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
        mLocalPool = ((LocalPoolFragment) getParentFragment()).mLocalPool;
        Check.Argument.isNotNull(mLocalPool, "Local Pool");

        // Get list view.
        mDevices = (DragSortListView) getView().findViewById(R.id.local_pool_devieces);

        // Set up adapter
        if (mAdapter == null) {
            mAdapter = new LocalPoolDevicesAdapter((LayoutInflater) Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }
        // The adapter is built once and reused on later resumes, and it registers itself with
        // SmartPadApp in its constructor.
        mDevices.setAdapter(mAdapter);

        //Set up dragable controller
        mController = buildController(mDevices);
        // The controller has to be both the float view manager and the touch listener for drags
        // and flings to reach the list.
        mDevices.setFloatViewManager(mController);
        mDevices.setOnTouchListener(mController);
        mDevices.setDragEnabled(true);

        // Set listeners
        mDevices.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // from and to are row positions. They equal indexes in mLocalPool's device list
                // because the adapter reads that list by position.
                mAdapter.moveItem(from, to);
            }
        });

        mDevices.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                mAdapter.removeItem(which);
            }
        });

        // Update title.
        if (mLocalPool.getDevicesList().size() == 0) {
            removeDeviceText();
        }
    }

    /**
     * Remove title containing devices text.
     */
    public void removeDeviceText() {
        // getView() returns a view only between onCreateView and onDestroyView, so call this only
        // while the view exists.
        View devices = getView().findViewById(R.id.local_pool_devieces_title);
        devices.setVisibility(View.GONE);
    }

    /**
     * Build controller used to drag and drop items.
     *
     * @param dslv {@link  com.mobeta.android.dslv.DragSortListView}
     * @return Objet of type {@link com.mobeta.android.dslv.DragSortController}
     */
    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        // Drags start only from the view with id home_main inside a row, which each row layout
        // must contain.
        controller.setDragHandleId(R.id.home_main);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        // A drag begins on long press, and a fling removes the row.
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    /**
     * Adapter connected to list view.
     */
    private class LocalPoolDevicesAdapter extends BaseAdapter implements SmartPadApp.OnItemsChangedListener {

        /**
         * Layout Inforflater
         */
        private LayoutInflater mInflater;

        public LocalPoolDevicesAdapter(LayoutInflater layoutInflater) {
            mInflater = layoutInflater;

            //Register observer
            SmartPadApp.getInstance().registerObserver(this);
        }

        public SmartDeviceOrGroup<?> removeItem(int which) {
            // Removal goes through SmartPadApp, which returns the removed item. The size check
            // below sees the list after the removal.
            SmartDeviceOrGroup<?> item = SmartPadApp.getInstance().removeItem(mLocalPool, which);
            if (mLocalPool.getDevicesList().size() == 0) {
                removeDeviceText();
            }
            return item;
        }

        @Override
        public int getCount() {
            // The count is read live from the pool, so it matches the list once onItemsChanged
            // triggers a redraw.
            return mLocalPool.getDevicesList().size();
        }

        public void moveItem(int from, int to) {
            SmartPadApp.getInstance().move(mLocalPool, from, to);
        }

        @Override
        public Object getItem(int position) {
            return mLocalPool.getDevicesList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids shift after a move or removal; BaseAdapter
            // reports them as unstable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int curretTypeId = getDeviceTypeViewId(position);
            View view = convertView;
            // A recycled view is reused only if its tag holds the same layout id. Device rows and
            // group rows use different layouts. The cast unboxes the tag, so the values are
            // compared, not references.
            if (view == null || (Integer) view.getTag() != curretTypeId) {
                view = mInflater.inflate(curretTypeId, parent, false);
                view.setTag(curretTypeId);
            }

            // Get name item name.
            SmartDeviceOrGroup<?> item = mLocalPool.getDevicesList().get(position);
            Log.i(TAG, "getViewSieze" + mLocalPool.getDevicesList().size());
            String name = null;
            // An item holds either a device or a group; a null device means it is a group.
            if (item.getDevice() != null) {
                name = item.getDevice().getName();
            } else {
                name = item.getGroup().getName();
            }

            TextView deviceName = (TextView) view.findViewById(R.id.discovered_device_info);
            deviceName.setText(name);

            return view;
        }

        /**
         * FIXME
         * Refactor to SmartDeviceOrGroup.getDeviceType(){@link SmartDeviceOrGroup}
         */
        private int getDeviceTypeViewId(int position) {
            // Picks the layout for the row by whether the item is a device or a group, using the
            // same rule as getView.
            SmartDeviceOrGroup<?> item = mLocalPool.getDevicesList().get(position);
            if (item.getDevice() != null) {
                return getDeviceTypeViewId(item.getDevice());
            } else {
                return getDeviceTypeViewId(item.getGroup());
            }
        }

        /**
         * Get resource ID adequate of used device.
         *
         * @return ID or -1 when does not contain adequate ID.
         */
        private int getDeviceTypeViewId(SmartDevice device) {
            int id;
            switch (device.getType()) {
                case SMART_CLIM:
                    id = R.layout.discovered_smart_clim;
                    break;
                case SMART_LITE:
                    id = R.layout.discovered_smart_lite;
                    break;
                case SMART_FOB:
                    id = R.layout.discovered_smart_fob;
                    break;
                case SMART_PLUG:
                    id = R.layout.discovered_smart_plug;
                    break;
                case SMART_MOTION:
                    id = R.layout.discovered_smart_motion;
                    break;
                case SMART_DOOR:
                    id = R.layout.discovered_smart_door;
                    break;
                case SMART_WAT:
                    id = R.layout.discovered_smart_wat;
                    break;
                default:
                    id = -1;
            }
            return id;
        }

        /**
         * Get resource ID adequate of used device group.
         *
         * @return ID or -1 when does not contain adequate ID.
         */
        private int getDeviceTypeViewId(SmartDeviceGroup<?> group) {
            int id;
            // Only groups of SMART_LITE devices have a row layout here.
            switch (group.getDeviceType()) {
                case SMART_LITE:
                    id = R.layout.local_pool_list_group;
                    break;
                default:
                    id = -1;
            }
            return id;
        }

        @Override
        public void onItemsChanged() {
            // Called by SmartPadApp when its items change; it redraws the list from mLocalPool.
            notifyDataSetChanged();
        }
    }
}
