/*
 * Reports messages only through logging. Information goes to the info log. An exception is sent to
 * Crashlytics, written to the error log and then rethrown wrapped in a RuntimeException, so
 * failures surface as crashes. The shared Instance is what MessagePresenter returns when no other
 * presenter is set.
 */
package com.lorriro.smartpad.app;

import com.crashlytics.android.Crashlytics;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * Default Message Presenter. (For Debugging)
 * Shows messages as exceptions.
 * 
 */
public class DefaultMessagePresenter implements IMessagePresenter
{
	/**
	 * Logging tag.
	 */
	private static final String TAG = Debug.getClassTag(DefaultMessagePresenter.class);
	
	/**
	 * Default Message Presenter.
	 */
	public static final DefaultMessagePresenter Instance = new DefaultMessagePresenter();
	
	@Override
	public void showInformation(String text)
	{
		if (text == null) {
			throw new IllegalArgumentException("text is missing.");
		} 
		Log.i(TAG, text);
	}

	@Override
	public void showException(Exception exception)
	{
		showException(null, exception);
	}

	@Override
	public void showException(String text, Exception exception)
	{
		if (exception == null) {
			throw new IllegalArgumentException("exception is missing.");
		}
		Crashlytics.logException(exception);
		String message = exception.getMessage();
		if (message == null) {
			message = android.util.Log.getStackTraceString(exception);
		}
		// Every path of this method ends in a throw. Example: text "Save failed" with message
		// "timeout" logs "Save failed\ntimeout".
		if (text != null) {
			message = text + "\n" + message;
		}
		Log.e(TAG, message);
		throw new RuntimeException(exception);
	}

}
