package com.lorriro.smartpad.app;

/**
 * Holds the application-wide message presenter.
 * Falls back to {@link DefaultMessagePresenter} when none is set.
 */
public class MessagePresenter
{
	
	private static IMessagePresenter mInstance;
	
	public static IMessagePresenter getInstance()
	{
		// Resolved on every call, so setInstance(null) restores the default presenter.
		return mInstance != null ? mInstance : DefaultMessagePresenter.Instance;
	}
	
	public static void setInstance(IMessagePresenter instance)
	{
		mInstance = instance;
	}

}
