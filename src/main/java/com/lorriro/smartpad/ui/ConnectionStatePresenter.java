/*
 * Holds one static IConnectionStatePresenter; getInstance returns whatever setInstance last
 * stored, and null before any call.
 */
package com.lorriro.smartpad.ui;

public final class ConnectionStatePresenter {

	private static IConnectionStatePresenter mInstance = null;

	private ConnectionStatePresenter(){
		//no-op
	}

	public static IConnectionStatePresenter getInstance(){
		return mInstance;
	}

	public static void setInstance(IConnectionStatePresenter statePresenter){
		mInstance = statePresenter;
	}
}
