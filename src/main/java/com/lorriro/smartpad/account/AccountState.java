/*
 * Holds the account controller's in-memory login data: the current account, a state code, the
 * chosen mode and the registered listeners. Listeners hear the state only when informAllListeners
 * is called, not on setState.
 */
package com.lorriro.smartpad.account;

import com.lorriro.smartpad.account.AccountController.LogListener;

import java.util.ArrayList;
import java.util.List;

public class AccountState {
	private Account mAccount = new Account("", "");
	private List<LogListener> mLogListeners = new ArrayList<LogListener>();
	/**
	 * Stays STATE_LOG_UNKNOW until a service callback sets a state.
	 */
	private int mState = AccountController.STATE_LOG_UNKNOW;
	/**
	 * Starts at 0, which equals MODE_NOT_CHOICE, until setMode is called.
	 */
	private int mMode;

	public Account getAccount() {
		return mAccount;
	}

	public void setAccount(Account account) {
		this.mAccount = account;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		this.mState = state;
	}

	public void addLogListener(LogListener logListener) {
		// Null and duplicate listeners are ignored, so each listener is notified at most once per
		// broadcast.
		if (logListener != null && !mLogListeners.contains(logListener)) {
			mLogListeners.add(logListener);
		}
	}

	public void removeLogListener(LogListener logListener) {
		if (logListener != null) {
			mLogListeners.remove(logListener);
		}
	}

	public void informAllListeners() {
		// Listeners must not add or remove listeners from inside userChangedState, because the
		// list iterator would throw ConcurrentModificationException.
		for (LogListener listener : mLogListeners) {
			listener.userChangedState(mState);
		}
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}

	/**
	 * Method return current mode
	 * 
	 * @return one of {@link AccountController#MODE_WEB} or {@link AccountController#MODE_LOCAL}
	 */
	public int getMode() {
		return mMode;
	}
}
