package com.lorriro.smartpad.account.provider;

/**
 * This class is able to provide functionality when accounts not need be used.
 */
public class NullAccountService extends AccountService {

	public NullAccountService(AccountProviderListener accountProviderListener) {
		super(accountProviderListener);
	}

	@Override
	public void loginUser(String userName, String password) {
	}

	@Override
	public void logOutUser() {
	}
}
