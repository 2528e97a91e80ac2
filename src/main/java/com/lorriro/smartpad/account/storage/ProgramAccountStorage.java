/*
 * Holds the mode and the account only in fields of this instance, so nothing outlives the object;
 * the mode starts at 0, as in the preference-backed storage.
 */
package com.lorriro.smartpad.account.storage;

import com.lorriro.smartpad.account.Account;

public class ProgramAccountStorage implements AccountStorage {

    private int mMode = 0;
    private Account mAcount;

    @Override
    public void saveMode(int mode) {
        mMode = mode;
    }

    @Override
    public int loadMode() {
        return mMode;
    }

    @Override
    public boolean saveAccount(Account account) {
        mAcount = account;
        return true;
    }

    /**
     * Never returns null: after removeAccount, the next load recreates the default account and
     * keeps it.
     */
    @Override
    public Account loadAccount() {
        // Default account used until one is saved
        if (mAcount == null)
            mAcount = new Account("GATEWAY_ID_PLACEHOLDER", "GATEWAY_ID_PLACEHOLDER");
        return mAcount;
    }

    @Override
    public boolean removeAccount() {
        mAcount = null;
        return true;
    }
}
