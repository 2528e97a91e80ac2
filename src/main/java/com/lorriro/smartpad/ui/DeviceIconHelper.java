package com.lorriro.smartpad.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.settings.SmartSettingsProvider;

import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.ResourceIdOrValue;

/**
 * Helper for the actual Icon used in the current SmartSettings in relation to
 * the given Device type.
 */
public final class DeviceIconHelper {

	private DeviceIconHelper() {
		// no-op
	}

	/**
	 * Shows the icon held in settings for this device's type and address.
	 */
	public static void showDeviceIcon(SmartDevice smartDevice, ImageView imageView) {
		Check.Argument.isNotNull(smartDevice, "device");
		Check.Argument.isNotNull(imageView, "imageView");

		showDeviceIcon(smartDevice.getType(), smartDevice.getAddress(), imageView);
	}

	public static void showDeviceIcon (SmartDeviceType type, String address, ImageView imageView){
		Check.Argument.isNotNull(type, "deviceType");
		Check.Argument.isNotNull(address, "address");

		ResourceIdOrValue<Bitmap> deviceIcon = SmartSettingsProvider.getSmartDeviceSettings(type, address)
				.getDeviceIcon();

		// A null resource id means a custom bitmap; otherwise the resource is shown.
		if (deviceIcon.getResourceId() == null) {
			imageView.setImageBitmap(deviceIcon.getValue());
		} else {
			imageView.setImageResource(deviceIcon.getResourceId());
		}
	}

	/**
	 * Shows Icon of a selected Group.
	 *
	 * @param group
	 *            Group which Icon will be showed
	 * @param view
	 *            Group Icon image holder
	 */
	public static void showGroupIcon(SmartDeviceGroup<?> group, ImageView view) {
		Check.Argument.isNotNull(group, "group");
		Check.Argument.isNotNull(view, "imageView");

		// Same resource-or-bitmap rule as device icons.
		ResourceIdOrValue<Bitmap> groupIcon = SmartSettingsProvider.getSmartGroupSettings(group).getGroupIcon();

		if (groupIcon.getResourceId() == null) {
			view.setImageBitmap(groupIcon.getValue());
		} else {
			view.setImageResource(groupIcon.getResourceId());
		}
	}
}
