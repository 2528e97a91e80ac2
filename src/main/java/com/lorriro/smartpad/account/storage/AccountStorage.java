/*
 * Persists one account, with its gateway MAC, plus an integer mode, behind interchangeable
 * backends.
 */
package com.lorriro.smartpad.account.storage;

import com.lorriro.smartpad.account.Account;

public interface AccountStorage {
    void saveMode(int mode);

    int loadMode();

    boolean saveAccount(Account account);

    Account loadAccount();

    boolean removeAccount();
}
