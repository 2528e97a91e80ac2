/*
 * Puts a connectivity check in front of login and logout. Connected calls go to the subclass's web
 * methods, and offline calls are answered here through the listener. Each instance builds its own
 * Volley request queue from the given context.
 */
package com.lorriro.smartpad.account.provider;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lorriro.smartpad.utils.NetworkConnectionHelper;

import pl.zalbeno.diagnostics.Log;

/**
 * This class is main part of communication with web services.
 */
public abstract class WebAccountService extends AccountService {
	protected final Context mContext;
	protected final RequestQueue mRequstQueue;

	private static final String TAG = "WebDumeAccountService";

	protected abstract void logInToWebService(String userName, String password);

	protected abstract void logOutFromWebService();

	public WebAccountService(AccountProviderListener accountProviderListener, Context context) {
		super(accountProviderListener);
		this.mContext = context;
		this.mRequstQueue = Volley.newRequestQueue(mContext);
	}

	@Override
	public void loginUser(String userName, String password) {
		// Connectivity is queried once for this log line and again for the branch below.
		Log.i(TAG, "loginUser" + NetworkConnectionHelper.isConnected(mContext));
		if (NetworkConnectionHelper.isConnected(mContext)) {
			logInToWebService(userName, password);
		} else {
			// An offline login is reported as a wrong password or login, so the controller shows
			// that state instead of leaving it unknown.
			mAccountProviderListener.userHaveWrongPasswordOrLogin();
		}
	}

	@Override
	public void logOutUser() {
		if (NetworkConnectionHelper.isConnected(mContext)) {
			logOutFromWebService();
		} else {
			// Offline, no logout request is sent, but the local session ends all the same.
			mAccountProviderListener.userHadLogout();
		}
	}
}
