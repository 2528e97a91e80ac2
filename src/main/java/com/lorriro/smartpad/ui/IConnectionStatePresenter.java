/*
 * Callbacks that show a device's connection state and show or hide connection events.
 */
package com.lorriro.smartpad.ui;

import com.lorriro.smartpad.devices.SmartDevice;

public interface IConnectionStatePresenter {

	void showConnectionState(SmartDevice currentDevice);

	void showConnectionEvents();

	void hideConnectionEvents();
}
