/*
 * Shows the devices and groups held by SmartPadApp as a drag-sort list where rows can be
 * reordered, flung away with an undo bar for single devices, or added through a footer button.
 * onAttach takes the event listeners from SmartPadApp and any callback interfaces the host
 * activity implements. onCreateView builds the adapter and footer. onResume wires drag handling,
 * makes the adapter an observer of item changes, disconnects devices, creates the advertisement
 * inquirer and refreshes, which starts that inquirer. onPause undoes these registrations. The
 * adapter remembers which view shows which item, so a reused row is bound again only when its item
 * changes.
 */
package com.lorriro.smartpad.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.BluetoothAdvertisementInquirer;
import com.lorriro.smartpad.advertiments.IAdvertisementInquirer;
import com.lorriro.smartpad.advertiments.event.MainAdvertisementEventGroupListener;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.services.update.UpdateController;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.devices.smartsensor.SmartDoor;
import com.lorriro.smartpad.devices.smartsensor.SmartMotion;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.ui.EventListner;
import com.lorriro.smartpad.ui.UndoBarController;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.HashMap;
import java.util.Map;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class HomeFragment extends Fragment implements UndoBarController.UndoListener {

	/**
	 * Callbacks the host activity may implement; onAttach keeps each one the activity implements
	 * and onDetach drops them.
	 */
	public interface OnShowDeviceControlListener {
		void onShowDeviceControl(SmartDevice device);

		void onShowGroupControl(SmartDeviceGroup<?> groupItem);
	}

	public interface OnAddDeviceListener {
		void onAddDevice();
	}

	public interface OnDeviceSettingsChangeListner {
		void onDeviceSettingsChanged();
	}

	public interface OnRemoveDeviceOrGroupListener {
		void onRemoveDeviceOrGroup(SmartDeviceOrGroup removed);
	}

	private static final String TAG = Debug.getClassTag(HomeFragment.class);

	/**
	 * Built from the application context, not the activity; the adapter inflates its rows with it,
	 * while the footer uses the inflater passed to onCreateView.
	 */
	private final LayoutInflater mInflater = (LayoutInflater) Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	private ItemsAdapter mAdapter;
	protected DragSortListView mDevices;
	private OnAddDeviceListener mAddDeviceListener;
	protected OnShowDeviceControlListener mShowDeviceControlListener;
	private UndoBarController mUndoBarController;
	private EventListner mEventListner;
	private OnRemoveDeviceOrGroupListener mRemoveDeviceOrGroupSettingListner;
	private MainAdvertisementEventGroupListener mAdvertisementEventListener;
	private IAdvertisementInquirer mIAdvertisementInquirer;
	private DragSortController mController;

	public HomeFragment() {
	}

	/**
	 * Any exception while attaching is shown through MessagePresenter instead of propagating. A
	 * callback the activity doesn't implement stays null, so for example the add button then does
	 * nothing.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		try {
			super.onAttach(activity);
			// A new event listener for each attach; its registrations are tied to row views and
			// are dropped in onPause and whenever a row is rebound or removed.
			mEventListner = SmartPadApp.getInstance().createNewEventListner();
			mAdvertisementEventListener = SmartPadApp.getInstance().getMainAdvertisingListiner();
			if (activity instanceof OnAddDeviceListener) {
				mAddDeviceListener = (OnAddDeviceListener)activity;
			}
			if (activity instanceof OnShowDeviceControlListener) {
				mShowDeviceControlListener = (OnShowDeviceControlListener)activity;
			}
			if (activity instanceof OnRemoveDeviceOrGroupListener) {
				mRemoveDeviceOrGroupSettingListner = (OnRemoveDeviceOrGroupListener)activity;
			}
		} catch (Exception exception) {
			MessagePresenter.getInstance().showException(exception);
		}
	}

	/**
	 * Drops the activity callbacks so the fragment no longer calls into an activity it has left.
	 */
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		try {
			super.onDetach();
			mAddDeviceListener = null;
			mShowDeviceControlListener = null;
			mRemoveDeviceOrGroupSettingListner = null;
		} catch (Exception exception) {
			MessagePresenter.getInstance().showException(exception);
		}
	}

	/**
	 * Undoes what onResume set up: it stops the inquirer, drops every event registration, detaches
	 * the refresh status listener and stops the adapter observing item changes.
	 */
	@Override
	public void onPause() {

		Log.d(TAG, "onPause");
		try {
			super.onPause();
			removeInquirer();
			mEventListner.unregisterAllEvents();
			SmartPadApp.getInstance().getAdvertisementsReader().removeOnRefreshStatusListener();
			SmartPadApp.getInstance().unregisterObserver(mAdapter);
			// All registrations are gone, so every row must be bound again on resume.
			mAdapter.mViewItems.clear();
		} catch (Exception exception) {
			MessagePresenter.getInstance().showException(exception);
		}
	}

	/**
	 * Needs the inquirer made by createAdvertisement, so it is only reached after onResume has
	 * run.
	 */
	private void removeInquirer() {
		mAdvertisementEventListener.unregisterAllEvents();
		mIAdvertisementInquirer.removeInquirer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "HomeFragment.onCreateView");

		View view = inflater.inflate(R.layout.home_fragment, container, false);
		mUndoBarController = new UndoBarController(view.findViewById(R.id.undobar), this);
		mDevices = (DragSortListView)view.findViewById(R.id.devices);
		// Rows are inflated with the application-context inflater from the field, not the one
		// passed in here.
		mAdapter = createAdpater(mInflater);
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		addAddButton(inflater, container);
		mDevices.setAdapter(mAdapter);

		return view;
	}

	private void addAddButton(LayoutInflater inflater, ViewGroup container) {
		// The list is passed only for layout parameters; addFooterView then places the view after
		// all items.
		View v = inflater.inflate(R.layout.search_device, mDevices, false);
		Button searchButton = (Button)v.findViewById(R.id.styled_button);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAddDeviceListener != null) {
					mAddDeviceListener.onAddDevice();
				}
			}
		});
		searchButton.setText(R.string.add_device_text);
		mDevices.addFooterView(v);
	}

	/**
	 * Drag-sort wiring is rebuilt on each resume: a drop reorders items through moveItem, and a
	 * fling removes one and tells the host.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		mController = buildController(mDevices);
		mDevices.setFloatViewManager(mController);
		mDevices.setOnTouchListener(mController);
		mDevices.setDragEnabled(true);
		mDevices.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				mAdapter.moveItem(from, to);
			}
		});
		mDevices.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				// Removal goes through the adapter so the row's registrations are dropped before
				// SmartPadApp removes the entry and returns it.
				SmartDeviceOrGroup removedItem = mAdapter.removeItem(which);
				mRemoveDeviceOrGroupSettingListner.onRemoveDeviceOrGroup(removedItem);
				if (removedItem.getDevice() != null) {
					// Only single devices get an undo bar; the DeviceInfo token keeps address,
					// name and type, which onUndo uses to add the device again. A removed group is
					// only disconnected.
					mUndoBarController.showUndoBar(false, String.format(getString(R.string.device_removed), removedItem.getDevice().getName()), DeviceInfo.forDevice(removedItem.getDevice()));
					removedItem.getDevice().disconnect();
				} else if (removedItem.getGroup() != null) {
					removedItem.getGroup().disconnect();
				}
			}
		});

		// From here the adapter hears of item changes until onPause unregisters it.
		SmartPadApp.getInstance().registerObserver(mAdapter);
		// A device rebooting into its update image stays connected for the update.
		SmartPadApp.getInstance().disconnectAllDevices(SmartPadApp.getInstance().getDevice(UpdateController.getPendingUpdateAddress()));
		// Must come before refreshList, since refreshing starts the inquirer made here; without
		// one, startInquirer does nothing.
		createAdvertisement();
		refreshList();
	}

	private void createAdvertisement() {
		mIAdvertisementInquirer = createAdvertisementInquirer();
		mAdvertisementEventListener.setAdvertisementsReader(SmartPadApp.getInstance().getAdvertisementsReader());
	}

	private void startInquirer() {
		if (mIAdvertisementInquirer != null) {
			mIAdvertisementInquirer.startInquirer(SmartPadApp.getInstance().getAdvertisementsReader());
		}
	}

	/**
	 * Subclasses may supply another inquirer; this one uses Bluetooth with the app's device scan.
	 */
	protected IAdvertisementInquirer createAdvertisementInquirer() {
		return new BluetoothAdvertisementInquirer(getActivity(), SmartPadApp.getInstance().getDeviceScan());
	}

	protected ItemsAdapter createAdpater(final LayoutInflater inflater) {
		return new ItemsAdapter(inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Stores the undo bar's state so a pending undo can be restored in onActivityCreated after
		// the fragment is recreated.
		mUndoBarController.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		mUndoBarController.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onUndo(final Parcelable token) {
		Log.d(TAG, "onUndo");
		final DeviceInfo deviceInfo = (DeviceInfo)token;
		SmartPadApp.getInstance().addDevice(deviceInfo.getAddress(), deviceInfo.getName(), deviceInfo.getType());
	}

	/**
	 * Drags start from the view with id home_main inside each row, and both sorting and removal
	 * are enabled.
	 */
	private DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.home_main);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		// drag starts on long press, items are removed by fling
		controller.setDragInitMode(2);
		controller.setRemoveMode(1);
		return controller;
	}

	/**
	 * Does nothing until onCreateView has built the adapter.
	 */
	public void refreshList() {
		if (mAdapter != null)
			mAdapter.onItemsChanged();
	}

	/**
	 * Undo token with just enough to add a removed device again; it is Parcelable because the undo
	 * bar's token type is Parcelable.
	 */
	private static class DeviceInfo implements Parcelable {

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public DeviceInfo createFromParcel(Parcel in) {
				return new DeviceInfo(in);
			}

			public DeviceInfo[] newArray(int size) {
				return new DeviceInfo[size];
			}
		};

		private String mAddress;
		private String mName;
		private SmartDeviceType mType;

		private DeviceInfo(final String address, final String name, final SmartDeviceType type) {
			mAddress = address;
			mName = name;
			mType = type;
		}

		/**
		 * Reads fields in the order writeToParcel writes them. The type comes back through
		 * valueOf, so this relies on toString giving the constant's name, which holds for an enum
		 * that doesn't override toString.
		 */
		public DeviceInfo(final Parcel parcel) {
			if (parcel == null)
				throw new IllegalArgumentException("parcel is missing.");

			mAddress = parcel.readString();
			mName = parcel.readString();
			mType = SmartDeviceType.valueOf(parcel.readString());
		}

		public static DeviceInfo forDevice(final SmartDevice device) {
			if (device == null)
				throw new IllegalArgumentException("device is missing.");

			return new DeviceInfo(device.getAddress(), device.getName(), device.getType());
		}

		public String getAddress() {
			return mAddress;
		}

		public String getName() {
			return mName;
		}

		public SmartDeviceType getType() {
			return mType;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order here must match the Parcel constructor.
			dest.writeString(mAddress);
			dest.writeString(mName);
			dest.writeString(mType.toString());
		}

	}

	/**
	 * Adapter over SmartPadApp's item list; it holds no items itself and asks the app for count,
	 * item and type on each call. mViews maps a position to the view last bound there, and
	 * mViewItems maps a view to the item it shows.
	 */
	protected class ItemsAdapter extends BaseAdapter implements SmartPadApp.OnItemsChangedListener {

		private final Map<Integer, View> mViews = new HashMap<Integer, View>();
		private final Map<View, SmartDeviceOrGroup<?>> mViewItems = new HashMap<View, SmartDeviceOrGroup<?>>();
		private final SmartPlugHomeController mSmartPlugController = new SmartPlugHomeController();
		private final SmartLiteHomeController mSmartLiteController = new SmartLiteHomeController();
		private final SmartClimHomeController mSmartClimController = new SmartClimHomeController();
		private final SmartBaseSensorHomeController<SmartMotion> mSmartMotionHomeController = new SmartBaseSensorHomeController<SmartMotion>(R.drawable.ico_presence_on, R.drawable.ico_presence_off);
		private final SmartBaseSensorHomeController<SmartDoor> mSmartDoorHomeController = new SmartBaseSensorHomeController<SmartDoor>(R.drawable.ico_door_on, R.drawable.ico_door_off);
		private final SmartLiteGroupHomeController mSmartLiteGroupController = new SmartLiteGroupHomeController();
		private final SmartWatHomeController mSmartWatHomeController = new SmartWatHomeController();
		private final LayoutInflater mInflater;

		protected ItemsAdapter(final LayoutInflater inflater) {
			if (inflater == null)
				throw new IllegalArgumentException("inflater is missing.");

			mInflater = inflater;
		}

		/**
		 * Uses the view last bound at this position to drop its event registrations, then removes
		 * the item from the app and returns the removed entry.
		 */
		public SmartDeviceOrGroup removeItem(int position) {
			final View view = mViews.get(position);
			if (view != null) {
				mViewItems.remove(view);
				mEventListner.unregisterAllEvents(view);
				mAdvertisementEventListener.unregisterAllEvents(view);
			}
			return SmartPadApp.getInstance().removeItem(position);
		}

		public void moveItem(int from, int to) {
			SmartPadApp.getInstance().move(from, to);
		}

		/**
		 * Ids are positions, so an item's id changes when it moves.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Android expects getItemViewType to return values from 0 to this count minus one.
			return 8;
		}

		@Override
		public void onItemsChanged() {
			notifyDataSetChanged();
			SmartPadApp.getInstance().getAdvertisementsReader().refreshItems();
			startInquirer();
		}

		@Override
		public int getCount() {
			return SmartPadApp.getInstance().getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return SmartPadApp.getInstance().getItem(position);
		}

		@Override
		public int getItemViewType(int position) {
			SmartDeviceOrGroup<?> item = SmartPadApp.getInstance().getItem(position);
			// Devices use their type's ordinal and groups their device type's ordinal plus 4, so a
			// SMART_LITE group gets a different view type from a SMART_LITE device.
			return item.getDevice() != null ? item.getDevice().getType().ordinal() : item.getGroup().getDeviceType().ordinal() + 4;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view already has the right layout, since ListView only hands back views
			// of the same view type.
			if (convertView == null) {
				Log.d(TAG, String.format("DeviceGroupAdapter.getView(%d): new view created", position));
				convertView = mInflater.inflate(getDeviceTypeViewId(position), parent, false);
			} else
				Log.d(TAG, String.format("DeviceGroupAdapter.getView(%d): view reused", position));
			// New and reused views both go through setupView, which skips binding when the view
			// already shows this item.
			setupView(position, convertView);

			return convertView;
		}

		private int getDeviceTypeViewId(final int position) {
			SmartDeviceOrGroup<?> item = SmartPadApp.getInstance().getItem(position);
			return item.getDevice() != null ? getDeviceTypeViewId(item.getDevice()) : getDeviceTypeViewId(item.getGroup());
		}

		private int getDeviceTypeViewId(final SmartDevice device) {
			final int layoutId;

			switch (device.getType()) {
				case SMART_LITE:
					layoutId = R.layout.home_smart_lite;
					break;
				case SMART_PLUG:
					layoutId = R.layout.home_smart_plug;
					break;
				case SMART_CLIM:
					layoutId = R.layout.home_smart_clim;
					break;
				case SMART_FOB:
					layoutId = R.layout.home_smart_fob;
					break;
				case SMART_MOTION:
					layoutId = R.layout.home_smart_motion;
					break;
				case SMART_DOOR:
					layoutId = R.layout.home_smart_door;
					break;
				case SMART_WAT:
					layoutId = R.layout.home_smart_wat;
					break;
				default:
					// Types with no home layout give -1.
					layoutId = -1;
					break;
			}

			return layoutId;
		}

		private int getDeviceTypeViewId(final SmartDeviceGroup<?> group) {
			final int layoutId;

			switch (group.getDeviceType()) {
				case SMART_LITE:
					layoutId = R.layout.home_smart_lite_group;
					break;
				default:
					layoutId = -1;
					break;
			}

			return layoutId;
		}

		private void setupView(int position, View view) {
			SmartDeviceOrGroup<?> item = SmartPadApp.getInstance().getItem(position);
			// Compares by identity: a rebind happens only when a different item object now sits at
			// this view, for example after a move or after onPause emptied the map.
			if (item != mViewItems.get(view)) {
				// The old registrations go first so events for the previous item no longer update
				// this view.
				mAdvertisementEventListener.unregisterAllEvents(view);
				mEventListner.unregisterAllEvents(view);
				mViews.put(position, view);
				mViewItems.put(view, item);
				if (item.getDevice() != null)
					setupView(position, view, item.getDevice());
				else
					setupView(position, view, item.getGroup());
			}
		}

		private void setupView(int position, View view, SmartDevice device) {

			// Each branch gives its controller the activity, the shared event listener, an
			// advertisement registration for this view and device, the show-control callback, the
			// view and the cast device. A device of none of these classes keeps its layout but
			// gets no binding.
			if (device instanceof SmartLite) {
				mSmartLiteController.setupView(new SmartDeviceHomeController.SetupViewContext<>(getActivity(), mEventListner, 
					mAdvertisementEventListener.registerGroupEventListener(view, device), mShowDeviceControlListener, view, (SmartLite)device));
			} else if (device instanceof SmartClim) {
				mSmartClimController.setupView(new SmartDeviceHomeController.SetupViewContext<>(getActivity(), mEventListner, 
					mAdvertisementEventListener.registerGroupEventListener(view, device), mShowDeviceControlListener, view, (SmartClim)device));
			} else if (device instanceof SmartPlug) {
				mSmartPlugController.setupView(new SmartDeviceHomeController.SetupViewContext<>(getActivity(), mEventListner, 
					mAdvertisementEventListener.registerGroupEventListener(view, device), mShowDeviceControlListener, view, (SmartPlug)device));
			} else if (device instanceof SmartMotion) {
				mSmartMotionHomeController.setupView(new SmartDeviceHomeController.SetupViewContext<>(getActivity(), mEventListner, 
					mAdvertisementEventListener.registerGroupEventListener(view, device), mShowDeviceControlListener, view, (SmartMotion)device));
			} else if (device instanceof SmartDoor) {
				mSmartDoorHomeController.setupView(new SmartDeviceHomeController.SetupViewContext<>(getActivity(), mEventListner, 
					mAdvertisementEventListener.registerGroupEventListener(view, device), mShowDeviceControlListener, view, (SmartDoor)device));
			} else if (device instanceof SmartWat) {
				mSmartWatHomeController.setupView(new SmartDeviceHomeController.SetupViewContext<>(getActivity(), mEventListner, 
					mAdvertisementEventListener.registerGroupEventListener(view, device), mShowDeviceControlListener, view, (SmartWat)device));
			}
		}

		private void setupView(int position, View view, SmartDeviceGroup<?> group) {
			// Only SMART_LITE groups have a controller here; any other group type throws.
			switch (group.getDeviceType()) {
				case SMART_LITE:
					mSmartLiteGroupController.setupView(new SmartDeviceGroupHomeController.SetupGroupViewContext<>(getActivity(), mEventListner, mAdvertisementEventListener,
						mShowDeviceControlListener, view, (SmartLiteGroup)group));
					break;
				default:
					throw new UnsupportedOperationException(String.format("Unsupported device type %s.", group.getDeviceType()));
			}
		}

	}

}
