package com.lorriro.smartpad.app;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.lorriro.smartpad.utils.ToastHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Message Presenter for showing information to user. (Toast only).
 * Shows information on Toast.
 * Also shows exception as Toast and copies its stack trace to the clipboard (for debugging).
 */
public class ToastMessagePresenter extends DefaultMessagePresenter
{
	/**
	 * Application context.
	 */
	private final Context mContext;
	
	/**
	 * Creates Toast Message presenter for specified application context.
	 */
	public ToastMessagePresenter(Context context)
	{
		// Every toast is built from this context, so it is required up front.
		if (context == null) {
			throw new IllegalArgumentException("context is missing.");
		}
		mContext = context;
	}
	
	/* (non-Javadoc)
	 * @see com.lorriro.smartpad.app.DefaultMessagePresenter#showInformation(java.lang.String)
	 */
	@Override
	public void showInformation(String text)
	{
		// Rejects null before the parent logs anything.
		if (text == null) {
			throw new IllegalArgumentException("text is missing.");
		} 
		// Logs through the parent first, then shows the same text briefly to the user.
		super.showInformation(text);
		ToastHelper.show(Toast.makeText(mContext, text, Toast.LENGTH_SHORT));
	}

	/* (non-Javadoc)
	 * @see com.lorriro.smartpad.app.DefaultMessagePresenter#showException(java.lang.String, java.lang.Exception)
	 */
	@Override
	public void showException(String text, Exception exception)
	{
		if (exception == null) {
			throw new IllegalArgumentException("exception is missing.");
		}
		super.showException(text, exception);
		String message = exception.getMessage();
		if (message == null) {
		    message = exception.toString();
		}
		if (text != null) {
			message = text + "\n" + message;
		}
		ToastHelper.show(Toast.makeText(mContext, message, Toast.LENGTH_SHORT));
		
		 ClipboardManager clipboard = (ClipboardManager) 
		         mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
		 StringWriter exceptionText = new StringWriter();
		 exception.printStackTrace(new PrintWriter(exceptionText));
		 clipboard.setText(exceptionText.toString());		
	}
}
