package com.lorriro.smartpad.account.provider;

import com.lorriro.smartpad.account.Account;

/**
 * AccountProvider is able to provide additional functionality for parts account SmartPad.
 */
public abstract class AccountService {

	/**
	 * Callbacks to the account controller.
	 */
	public interface AccountProviderListener {

		/**
		 * Implementations report every outcome through these callbacks rather than through return
		 * values.
		 */
		void userHadLogin(Account account);

		void userHadLogout();

		void userHaveWrongPasswordOrLogin();
	}

	/**
	 * Listener which is information where provider inform about state of
	 * account
	 */
	protected AccountProviderListener mAccountProviderListener;

	/**
	 * This listener receives the result of every login and logout request.
	 */
	public AccountService(AccountProviderListener accountProviderListener) {
		this.mAccountProviderListener = accountProviderListener;
	}

    public abstract void loginUser(String username, String password);
    public abstract void logOutUser();
}
