/*
 * Shows the app's saved devices and groups as a Wear list followed by an add button, and passes
 * taps on to the hosting activity. The adapter keeps no copy of the items: each count, type and
 * bind call reads SmartPadApp's item list, and the app's item-change observer refreshes the list
 * between onResume and onPause. onResume also starts an advertisement inquirer for the app's
 * advertisements reader, which supplies each row's status at bind time. Long-pressing a row's icon
 * puts that row in a remove state, and a following tap on the row or icon removes the item from
 * the app.
 */
package com.lorriro.smartpad.wear.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.BluetoothAdvertisementInquirer;
import com.lorriro.smartpad.advertiments.IAdvertisementInquirer;
import com.lorriro.smartpad.advertiments.event.MainAdvertisementEventGroupListener;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.ui.EventListner;
import com.lorriro.smartpad.wear.item.ItemViewHolder;
import com.lorriro.smartpad.wear.item.home.HomeDeviceItem;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class HomeWearFragment extends Fragment {

    private static final String TAG = Debug.getClassTag(HomeWearFragment.class);
    /**
     * Rebuilt on every onResume and unregistered as an app observer in onPause.
     */
    private DiscoveredDeviceAdapter mAdapter;
    private WearableListView mDevices;
    /**
     * This listener and the two below are set only when the activity implements their interface,
     * and onDetach clears them.
     */
    private OnAddDeviceListener mAddDeviceListener;
    private OnShowDeviceControlListener mShowDeviceControlListener;
    private OnRemoveDeviceOrGroupSettingListener mRemoveDeviceOrGroupSettingListner;
    private IAdvertisementInquirer mIAdvertisementInquirer;
    /**
     * Obtained from the app in onAttach; onPause unregisters all its events.
     */
    private EventListner mEventListner;
    /**
     * One instance shared by every row: rows register their listeners on it at bind time, and
     * createAdvertisement gives it the app's advertisements reader.
     */
    private MainAdvertisementEventGroupListener mAdvertisementEventListener;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        try {
            super.onAttach(activity);

            // Created in onAttach, so both exist before onResume and onPause use them.
            mEventListner = SmartPadApp.getInstance().createNewEventListner();
            mAdvertisementEventListener = new MainAdvertisementEventGroupListener();

            if (activity instanceof OnAddDeviceListener) {
                mAddDeviceListener = (OnAddDeviceListener) activity;
            }
            if (activity instanceof OnShowDeviceControlListener) {
                mShowDeviceControlListener = (OnShowDeviceControlListener) activity;
            }
            if (activity instanceof OnRemoveDeviceOrGroupSettingListener) {
                mRemoveDeviceOrGroupSettingListner = (OnRemoveDeviceOrGroupSettingListener) activity;
            }
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        try {
            super.onDetach();
            mAddDeviceListener = null;
            mShowDeviceControlListener = null;
            mRemoveDeviceOrGroupSettingListner = null;
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The list view is looked up and a new adapter attached on every resume; the previous
        // adapter was unregistered from the app in onPause.
        mDevices = (WearableListView) getView().findViewById(R.id.home_devices);
        mDevices.setLongClickable(true);
        mDevices.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                // The add button has view type 100; every other row is an app item, and its
                // position indexes SmartPadApp's item list.
                if (viewHolder.getItemViewType() == DiscoveredDeviceAdapter.TYPE_ADD_DEVICE_BUTTON) {
                    mAddDeviceListener.onAddDevice();
                } else {
                    HomeDeviceItem homeDeviceItem = (HomeDeviceItem) viewHolder.itemView;
                    Log.i(TAG, "onClick " + viewHolder.getPosition() + " " + homeDeviceItem.isRemoveState());
                    // A row in remove state is deleted on tap; otherwise the tap opens the control
                    // screen for that device or group.
                    if (homeDeviceItem.isRemoveState()) {
                        mAdapter.removeItem(viewHolder.getPosition(), homeDeviceItem);
                    } else {
                        showDeviceSettings((SmartDeviceOrGroup<?>) SmartPadApp.getInstance().getItems().get(viewHolder.getPosition()));
                    }
                }
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });
        mDevices.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.i(TAG, "onLong ");
                // Returning false leaves the long press unconsumed; the remove state comes from
                // the icon's long-click listener set in setImageListener.
                return false;
            }
        });

        mAdapter = new DiscoveredDeviceAdapter(getActivity());
        mDevices.setAdapter(mAdapter);
        // Items removed elsewhere (the plug's pairing dialog) reach the list.
        SmartPadApp.getInstance().registerObserver(mAdapter);

        createAdvertisement();
    }

    private void createAdvertisement() {
        mIAdvertisementInquirer = createAdvertisementInquirer();
        // The reader is given to the event listener before the inquirer starts feeding that same
        // reader.
        mAdvertisementEventListener.setAdvertisementsReader(SmartPadApp.getInstance().getAdvertisementsReader());
        mIAdvertisementInquirer.startInquirer(SmartPadApp.getInstance().getAdvertisementsReader());
    }

    private void showDeviceSettings(SmartDeviceOrGroup<?> device) {
        // All devices are disconnected before the control screen opens. A group item has no
        // device, so a null device selects group control.
        SmartPadApp.getInstance().disconnectAllDevices();
        if (device.getDevice() == null) {
            mShowDeviceControlListener.onShowGroupControl(device.getGroup());
        } else {
            mShowDeviceControlListener.onShowDeviceControl(device.getDevice());
        }
    }

    /**
     * This method should return the {@link IAdvertisementInquirer} to use.
     *
     * @return a new {@link BluetoothAdvertisementInquirer}
     */
    protected IAdvertisementInquirer createAdvertisementInquirer() {
        // Built with the hosting activity and the app's shared device scan.
        return new BluetoothAdvertisementInquirer(getActivity(), SmartPadApp.getInstance().getDeviceScan());
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        try {
            super.onPause();
            // Undoes onResume: stops the inquirer and its row listeners, stops item-change
            // callbacks to the adapter, and clears the app event and refresh-status listeners.
            removeInquirer();
            SmartPadApp.getInstance().unregisterObserver(mAdapter);
            mEventListner.unregisterAllEvents();
            SmartPadApp.getInstance().getAdvertisementsReader().removeOnRefreshStatusListener();
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    private void removeInquirer() {
        mAdvertisementEventListener.unregisterAllEvents();
        mIAdvertisementInquirer.removeInquirer();
    }

    public interface OnRemoveDeviceOrGroupSettingListener {
        /**
         * Is called when the device or group setting is removed
         */
        void onRemoveDeviceOrGroupSetting();
    }

    public interface OnAddDeviceListener {
        /**
         * Is called when the add "+" button is pressed
         */
        void onAddDevice();
    }

    public interface OnShowDeviceControlListener {
        /**
         * Is called when a device is selected to show the specific control
         */
        void onShowDeviceControl(SmartDevice device);

        /**
         * Is called when a device group is selected to show it's control
         */
        void onShowGroupControl(SmartDeviceGroup<?> group);
    }

    public interface OnDeviceSettingsChangeListner {
        /*
         * Is called when the device settings for a device are changed
         */
        void onDeviceSettingsChanged();
    }


    /**
     * Positions 0 to n-1 are the app's items and position n is the add button, so view types and
     * counts always follow SmartPadApp's current list.
     */
    private class DiscoveredDeviceAdapter extends WearableListView.Adapter implements SmartPadApp.OnItemsChangedListener {

        /**
         * Constant used to set the type of add button list item
         */
        protected static final int TYPE_ADD_DEVICE_BUTTON = 100;
        private final Context mContext;
        private final LayoutInflater mInflater;

        public DiscoveredDeviceAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemViewType(int position) {
            // An item's view type is its SmartDeviceType ordinal, and the add button's is 100;
            // with 2 items, position 2 gives 100, so ordinals must stay below 100 to avoid a
            // clash.
            return position < SmartPadApp.getInstance().getItems().size() ? getDeviceType(position).ordinal() : TYPE_ADD_DEVICE_BUTTON;
        }

        private SmartDeviceType getDeviceType(int position) {

            SmartDeviceOrGroup<?> smartDeviceOrGroup = (SmartDeviceOrGroup<?>) SmartPadApp.getInstance().getItems().get(position);
            // A group item has a null device, so its type comes from the group.
            return smartDeviceOrGroup.getDevice() != null ? smartDeviceOrGroup.getDevice().getType() : smartDeviceOrGroup.getGroup().getDeviceType();
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(mInflater.inflate(
                    (viewType != TYPE_ADD_DEVICE_BUTTON) ? getHomeDeviceLayoutResource(viewType) : R.layout.item_add_device_home,
                    parent, false));
        }

        private int getHomeDeviceLayoutResource(int viewType) {
            int layout = 0;
            // Turns the ordinal from getItemViewType back into the enum; only plug, lite and clim
            // have layouts, and any other type throws.
            SmartDeviceType deviceType = SmartDeviceType.values()[viewType];
            switch (deviceType) {
                case SMART_PLUG:
                    layout = R.layout.item_smart_plug_device_home;
                    break;
                case SMART_LITE:
                    layout = R.layout.item_smart_lite_device_home;
                    break;
                case SMART_CLIM:
                    layout = R.layout.item_smart_clim_device_home;
                    break;
                default:
                    throw new RuntimeException("Type of device not supported. Device type: " + deviceType);

            }
            return layout;
        }

        /**
         * Removes the item from the app first, then drops this row's event listeners, then reports
         * a single removed position rather than rebinding the whole list.
         */
        public void removeItem(int position, HomeDeviceItem homeDeviceItem) {
            SmartPadApp.getInstance().removeItem(position);
            mAdvertisementEventListener.unregisterAllEvents(homeDeviceItem);
            mAdapter.notifyItemRemoved(position);
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, final int position) {
            if (position < SmartPadApp.getInstance().getItems().size()) {
                Log.i(TAG, "onBindViewHolder" + position);
                SmartDeviceOrGroup smartDeviceOrGroup = (SmartDeviceOrGroup) SmartPadApp.getInstance().getItems().get(position);
                final HomeDeviceItem view = ((HomeDeviceItem) (holder.itemView));
                // Each bind registers a fresh group event listener for this item view and the
                // item's device, which is null for groups.
                view.setDeviceOrGroup(smartDeviceOrGroup,
                        SmartPadApp.getInstance().getAdvertisementsReader().getDeviceStatus(smartDeviceOrGroup),
                        mAdvertisementEventListener.registerGroupEventListener(holder.itemView,
                                ((SmartDeviceOrGroup) SmartPadApp.getInstance().getItems().get(position)).getDevice()));
                // The icon listeners keep the position from bind time, and a later bind replaces
                // them.
                setImageListener(position, view);
            }
        }

        private void setImageListener(final int position, final HomeDeviceItem view) {
            final CircledImageView circledImageView = view.getIcon();
            circledImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (view.isRemoveState()) {
                        removeItem(position, view);
                    }
                }
            });

            circledImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The first long press enters remove state and consumes the event; a long
                    // press already in remove state is not consumed.
                    if (!view.isRemoveState()) {
                        view.setRemoveState();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onItemsChanged() {
            // Any change to the app's items rebinds the whole list.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The extra row is the add button, which is present even when the app has no items.
            return SmartPadApp.getInstance().getItems().size() + 1;
        }
    }
}
