/*
 * Keeps the account and the mode in a private SharedPreferences file named "account", so they
 * survive restarts. Each write goes through an editor and apply(), and each load falls back to a
 * default when its key is absent.
 */
package com.lorriro.smartpad.account.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorriro.smartpad.account.Account;

public class CryptedAccountStorage implements AccountStorage {

    private static final String FILE = "account";
    private static final String PREF_USERNAME = "pref_username";
    private static final String PREF_PASSWORD = "pref_password";
    private static final String PREF_MODE = "pref_mode";
    private static final String PREF_MAC = "pref_mac";
    private final SharedPreferences mAccountSheredPref;

    public CryptedAccountStorage(Context context) {
        mAccountSheredPref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @Override
    public void saveMode(int mode) {
        SharedPreferences.Editor edit = mAccountSheredPref.edit();
        edit.putInt(PREF_MODE, mode);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate loadMode already sees the new value.
        edit.apply();
    }

    @Override
    public int loadMode() {
        // Returns 0 when no mode was ever saved.
        return mAccountSheredPref.getInt(PREF_MODE, 0);
    }

    @Override
    public boolean saveAccount(Account account) {
        saveData(account.getUsername(), account.getPassword(), account.getMacOfGateway());
        // Always reports success, since apply() gives no result to check.
        return true;
    }

    private void saveData(String username, String hashPassword, String mac) {
        SharedPreferences.Editor edit = mAccountSheredPref.edit();
        edit.putString(PREF_USERNAME, username);
        edit.putString(PREF_PASSWORD, hashPassword);
        edit.putString(PREF_MAC, mac);
        edit.apply();
    }

    @Override
    public Account loadAccount() {
        Account account;
        account = new Account(mAccountSheredPref.getString(PREF_USERNAME, ""),
                mAccountSheredPref.getString(PREF_PASSWORD, ""));
        account.setMacOfGateway(mAccountSheredPref.getString(PREF_MAC, ""));
        return account;
    }

    @Override
    public boolean removeAccount() {
        // Writes empty strings instead of deleting the keys. A later loadAccount then yields an
        // Account whose username, password and MAC are all empty, the same as when nothing was
        // ever saved.
        saveData("", "", "");
        return true;
    }
}
