/*
 * Declares an empty controller class with no fields or methods.
 */
package com.lorriro.smartpad.fragments.home;

public class SmartConnectorDeviceHomeController {
}
