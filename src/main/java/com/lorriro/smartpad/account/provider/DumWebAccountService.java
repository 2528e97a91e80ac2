/*
 * Completes login and logout at once through the listener, with no network request, once the base
 * class finds a connection.
 */
package com.lorriro.smartpad.account.provider;

import android.content.Context;

import com.lorriro.smartpad.account.Account;

/**
 * Dummy web account service that accepts every login without contacting a server.
 */
public class DumWebAccountService extends WebAccountService {

	public DumWebAccountService(AccountProviderListener accountProviderListener, Context context) {
		super(accountProviderListener, context);
	}

	@Override
	protected void logInToWebService(String userName, String password) {
		// The callback runs inside loginUser, before it returns, and the gateway MAC is never set
		// here.
		mAccountProviderListener.userHadLogin(new Account(userName, password));
	}

	@Override
	protected void logOutFromWebService() {
		mAccountProviderListener.userHadLogout();
	}

}
