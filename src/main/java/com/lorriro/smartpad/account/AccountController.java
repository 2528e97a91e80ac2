package com.lorriro.smartpad.account;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.lorriro.smartpad.account.provider.AccountService;
import com.lorriro.smartpad.account.storage.AccountStorage;
import com.lorriro.smartpad.account.storage.CryptedAccountStorage;
import com.lorriro.smartpad.push.SmartPadPushNotificationController;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * AccountController is able to provide additional functionality for parts AccountProvider.
 */
public abstract class AccountController implements AccountService.AccountProviderListener {
	private static final String TAG = Debug.getClassTag(AccountController.class);
	private static final int MIN_SIZE_OF_TEXT = 4;

	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes. The same value is the refresh timer delay and the
	 * age limit in isCookieRefreshed.
	 */
	private static final long TIME_TO_REFRESH_COOKIE = 5 * 60 * 1000;

	public static final int MODE_NOT_CHOICE = 0;
	public static final int MODE_LOCAL = 1;
	public static final int MODE_WEB = 2;

	public static final int STATE_LOG_UNKNOW = -1;
	public static final int STATE_LOG_WRONG_PASSWORD_OR_LOGIN = -2;
	public static final int STATE_NOT_LOGED = 0;
	public static final int STATE_LOGED = 1;

	private final Context mContext;
	private AccountService mAccountService;
	private AccountState mAccountState = new AccountState();
	private final Handler mHandler;
	private RefreshCookie mRefreshCookie = new RefreshCookie();
	/**
	 * Stays -1 until the first successful login. Until then isCookieRefreshed returns false,
	 * because now minus -1 is far above the limit.
	 */
	private long mLasRefreshTimerOfCookie = -1;
	private final SmartPadPushNotificationController mPushNotificationController;

	/**
	 * This method create the implementation of web service controller.
	 */
	protected abstract AccountService setAccountService(Context context);

	/**
	 * Sets and stores the mode the user wants to use.
	 * 
	 * @param mode
	 *            - use AccountController.MODE_LOCAL or AccountController.MODE_WEB
	 */
	public void setMode(int mode) {
		mAccountState.setMode(mode);
		AccountStorage accountStorage = createAccountStorage();
		accountStorage.saveMode(mode);
	}

	/**
	 * This runnable object send to server request to refresh cookie.
	 */
	public class RefreshCookie implements Runnable {

		@Override
		public void run() {
			if (mAccountState.getState() == STATE_LOGED) {
				// Refreshing means logging in again with the stored credentials. A successful
				// login ends in userHadLogin, which schedules the next run, so the timer keeps
				// itself going.
				loadLastAccount();
			}
		}
	}

	public AccountController(Context context) {
		this.mContext = context;
		// An abstract method called from this constructor runs before subclass fields are
		// initialised, so implementations must build the service from the context argument alone.
		mAccountService = setAccountService(context);
		mHandler = new Handler();
		loadLastAccount();
		mPushNotificationController = new SmartPadPushNotificationController(context);
	}
	
	/**
	 * Return last loaded account
	 * @return Account
	 */
	public Account getAccount() {
		return mAccountState.getAccount();
	}

	private void loadLastAccount() {
		AccountStorage accountStorage = createAccountStorage();
		Account account = accountStorage.loadAccount();
		Log.d(TAG,"loadLastAccount"+account);
		// The mode is restored on every call, even when no account is stored.
		mAccountState.setMode(accountStorage.loadMode());
		if (account != null) {
			mAccountState.setAccount(account);
			// Calls loginAction, not login, so the isLogin check is skipped. Stored credentials
			// are sent again even while logged in, which the refresh timer relies on.
			loginAction(account.getUsername(), account.getPassword());
		}
	}

	public void onResume() {
		registerRefreshCookie();
	}

	public void onPause() {
		unregisterRefreshCookie();
	}

	@NonNull
	private AccountStorage createAccountStorage() {
		return new CryptedAccountStorage(mContext);
	}

	private void logOutAction() {
		mAccountService.logOutUser();
		// The stored account is removed right after the logout request is sent, without waiting
		// for the server. The state change arrives later through userHadLogout.
		removeAccount();
	}

	/**
	 * This method returns we have access to cloud services
	 * 
	 * @return true if user login
	 */
	public boolean isLogin() {
		return (mAccountState.getState() == STATE_LOGED);
	}

	/**
	 * This method logs user to smart pad web service
	 * 
	 * @param userName
	 * @param password
	 */
	public void login(String userName, String password) {
		if (!isLogin()) {
			loginAction(userName, password);
		}
	}

	private void loginAction(String userName, String password) {
		if (isLogInDataValidate(userName, password)) {
			// The in-memory account is replaced before the service answers. Persistent storage is
			// written only in userHadLogin.
			mAccountState.setAccount(new Account(userName, password));
			mAccountService.loginUser(userName, password);
		} else {
			// Invalid input gives the same state as a server rejection, and the service is never
			// contacted.
			userHaveWrongPasswordOrLogin();
		}
	}

	private void informAllListeners() {
		mAccountState.informAllListeners();
	}

	/**
	 * Add listener
	 * 
	 * @see LogListener
	 */
	public void addLogListener(LogListener logListener) {
		mAccountState.addLogListener(logListener);
	}

	/**
	 * Remove listener
	 */
	public void removeLogListener(LogListener logListener) {
		mAccountState.removeLogListener(logListener);
	}

	/**
	 * Check data for login or password )
	 * 
	 * @param userName
	 * @param password
	 * @return true - then data is validate
	 */
	public boolean isLogInDataValidate(String userName, String password) {
		// Both values must be strictly longer than MIN_SIZE_OF_TEXT, so at least 5 characters.
		// "abcd" is rejected and "abcde" passes.
		return userName != null && password != null && userName.length() > MIN_SIZE_OF_TEXT
				&& password.length() > MIN_SIZE_OF_TEXT;
	}

	/**
	 * Return current state
	 * 
	 * @return one of {@link #STATE_LOG_UNKNOW}, {@link #STATE_LOG_WRONG_PASSWORD_OR_LOGIN},
	 *         {@link #STATE_NOT_LOGED} or {@link #STATE_LOGED}
	 */
	public int getState() {
		return mAccountState.getState();
	}

	/**
	 * Logs the user out when logged in, otherwise logs in with the given data.
	 * 
	 * @param password
	 * @param userName
	 */
	public void logAction(String userName, String password) {
		if (isLogin()) {
			logOutAction();
		} else {
			loginAction(userName, password);
		}
	}

	/**
	 * This method return if cookie was refreshed before so long to miss
	 * connection
	 * 
	 * @return false if last refresh cookie is to long and we can miss
	 *         connection
	 */
	public boolean isCookieRefreshed() {
		long currentTimerOfCookie = System.currentTimeMillis();
		// Refreshed at 1000 ms: at 300999, 299999 < 300000 gives true; at 301000 it gives false.
		return (currentTimerOfCookie - mLasRefreshTimerOfCookie < TIME_TO_REFRESH_COOKIE);
	}

	/**
	 * Listener which is information where controller inform about state of
	 * account
	 */
	public interface LogListener {
		/**
		 * Inform user has changed state
		 * 
		 * @param state
		 *            - user current state
		 */
		void userChangedState(int state);
	}

	@Override
	public void userHadLogin(Account account) {
		AccountStorage accountStorage;
		// The state is set before listeners are told, so they receive STATE_LOGED.
		mAccountState.setState(STATE_LOGED);
		accountStorage = createAccountStorage();
		accountStorage.saveAccount(account);
		informAllListeners();
		// The timestamp is renewed on every successful login, including the ones the refresh timer
		// starts.
		mLasRefreshTimerOfCookie = System.currentTimeMillis();
		registerRefreshCookie();
		mPushNotificationController.registerForPushNotification(account.getMacOfGateway());
	}

	@Override
	public void userHadLogout() {
		mAccountState.setState(STATE_NOT_LOGED);
		informAllListeners();
		unregisterRefreshCookie();
	}

	/**
	 * This method remove account and this user now they will be needed to log
	 * into system
	 */
	public void removeAccount() {
		AccountStorage accountStorage = createAccountStorage();
		// Push unregistration must come before removal, because the gateway MAC is read from the
		// stored account.
		mPushNotificationController.unregisterFromPushNotification(accountStorage.loadAccount().getMacOfGateway());
		accountStorage.removeAccount();
		// An empty Account replaces the old one rather than null, so getAccount keeps returning an
		// object.
		mAccountState.setAccount(new Account());
	}

	private void registerRefreshCookie() {
		// Pending callbacks are removed before posting, so at most one refresh is ever queued.
		mHandler.removeCallbacks(mRefreshCookie);
		mHandler.postDelayed(mRefreshCookie, TIME_TO_REFRESH_COOKIE);
	}

	private void unregisterRefreshCookie() {
		mHandler.removeCallbacks(mRefreshCookie);
	}

	@Override
	public void userHaveWrongPasswordOrLogin() {
		mAccountState.setState(STATE_LOG_WRONG_PASSWORD_OR_LOGIN);
		informAllListeners();
	}

	/** Method return current mode */
	public int getMode() {
		return mAccountState.getMode();
	}

	/**
	 * Use that if last user should be loged.
	 */
	public void logUsingLastAccount(){
		loadLastAccount();
	}
}
