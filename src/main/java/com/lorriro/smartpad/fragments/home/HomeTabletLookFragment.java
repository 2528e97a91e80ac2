/*
 * Tablet version of the home list that links the row of the device or group shown in the detail
 * pane to that pane through a ListPointerView in the activity. It supplies its own adapter. After
 * the base onResume it finds the pointer and listens to drag state and scrolling.
 * refreshBackground finds the detail fragment and its item's index in SmartPadApp. It then gives
 * the pointer the visible row as first view and the detail or menu view as second view, and hiding
 * the menu clears both.
 */
package com.lorriro.smartpad.fragments.home;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.lorriro.smartpad.MainActivity;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.ui.ListPointerView;
import com.mobeta.android.dslv.DragSortListView;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class HomeTabletLookFragment extends HomeFragment implements DragSortListView.IDragStateListner, MainActivity.OnMenuListener {

	private static final String TAG = Debug.getClassTag(HomeTabletLookFragment.class);

	private ListPointerView mListPointer;
	/**
	 * The scroll window cached from onScroll; setFirstView uses it to turn an item index into a
	 * child of the list.
	 */
	private int mVisibleItemCount;
	private int mFirstVisibleItem;

	@Override
	protected ItemsAdapter createAdpater(final LayoutInflater inflater) {
		return new ItemsAdapterTablet(inflater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The pointer belongs to the activity's layout, so it is looked up from the root view, not
		// this fragment's own view.
		mListPointer = (ListPointerView)getView().getRootView().findViewById(R.id.activity_main_list_pointer);
		mDevices.setDragStateListner(this);
		mDevices.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While the pointer is in drag mode, only a change in the visible window triggers
				// a refresh.
				if (!mListPointer.isDrag() || mVisibleItemCount != visibleItemCount || mFirstVisibleItem != firstVisibleItem) {
					mVisibleItemCount = visibleItemCount;
					mFirstVisibleItem = firstVisibleItem;
					refreshBackground(null);
				}
			}
		});
	}

	/**
	 * A non-null view, passed from onShowMenu, becomes the second view instead of the detail
	 * fragment's view. If the detail item has no index, the pointer loses its second view and the
	 * list isn't invalidated.
	 */
	private void refreshBackground(final View view) {
		final Fragment f = getFragmentManager().findFragmentById(R.id.detail_container);
		if (f != null && (f instanceof SmartDeviceFragment || f instanceof SmartDeviceGroupFragment)) {
			setSecondView(view, f);
			final int elementIndex = getElementIndex(f);
			if (elementIndex == -1) {
				mListPointer.setSecondView(null);
				return;
			}
			setFirstView(elementIndex);
		} else {
			mListPointer.setSecondView(null);
		}
		mDevices.postInvalidate();
	}

	private int getElementIndex(final Fragment f) {
		int elementIndex = -1;
		if (f instanceof SmartDeviceFragment && ((SmartDeviceFragment)f).getDevice() != null) {
			SmartDevice device = ((SmartDeviceFragment)f).getDevice();
			elementIndex = SmartPadApp.getInstance().getDeviceIndex(device);
		} else if (f instanceof SmartDeviceGroupFragment && ((SmartDeviceGroupFragment)f).getGroup() != null) {
			elementIndex = SmartPadApp.getInstance().getGroupIndex(((SmartDeviceGroupFragment)f).getGroup());
		}
		return elementIndex;
	}

	private void setFirstView(final int elementIndex) {
		// Turns the list index into a child index: item 7 with first visible 5 and 4 visible rows
		// uses child 2, while item 3 gives -2 and clears the first view.
		final int index = elementIndex - mFirstVisibleItem;
		if (index != -1 && index >= 0 && index < mVisibleItemCount) {
			final View v = mDevices.getChildAt(index);
			mListPointer.setViewId(elementIndex);
			mListPointer.setFirstView(v);
		} else {
			mListPointer.setFirstView(null);
		}
	}

	private void setSecondView(final View view, final Fragment f) {
		mListPointer.setSecondView(view != null ? view : f.getView());
	}
	
	@Override
	public void dragStateChange(int state, int floatPosition) {
		// Drag mode is on only for these three states and only when the dragged row is the one the
		// pointer last recorded through setViewId.
		mListPointer.setIsDrag(
					(state == BluetoothLeDevice.STATE_CONNECTED
				  || state == BluetoothLeDevice.STATE_CONNECTING
				  || state == BluetoothLeDevice.STATE_DISCONNECTING)
				&& mListPointer.getViewId() == floatPosition);
	}

	@Override
	public void onHideMenu() {
		mListPointer.setFirstView(null);
		mListPointer.setSecondView(null);
		mListPointer.setIsDrag(false);
	}

	@Override
	public void onShowMenu(View view) {
		refreshBackground(view);
	}
	
	class ItemsAdapterTablet extends ItemsAdapter {
		
		protected ItemsAdapterTablet(LayoutInflater inflater) {
			super(inflater);
		}

		@Override
		public SmartDeviceOrGroup removeItem(int position) {
			SmartDeviceOrGroup device = super.removeItem(position);
			if (mListPointer.getViewId() == position) {
			}
			return device;
		}
		
		@Override
		public void onItemsChanged() {
			super.onItemsChanged();
			Log.i(TAG, "onItemsChanged");
		}
	}

}
