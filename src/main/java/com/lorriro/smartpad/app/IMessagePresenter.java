package com.lorriro.smartpad.app;

/**
 * Message Presenter interface.
 * Used to present relevant information to user.
 */
public interface IMessagePresenter
{
	/**
	 * Show information for user. This may be information about progress of operation and so use.
	 * @param text
	 */
	void showInformation(String text);
	
	/**
	 * Show exception for user. (ex. Common error message).
	 * @param exception
	 */
	void showException(Exception exception);

	/**
	 * Show exception for user. (ex. Common error message).
	 * @param text Addition description of exception.
	 * @param exception
	 */
	void showException(String text, Exception exception);
	
}
