package com.lorriro.smartpad.account;

/**
 * Web account credentials and the MAC address of the user's gateway, as returned at login.
 */
public class Account {
    private String mUsername;
    private String mPassword;
    private String mMacOfGateway = "";

    /**
     * An empty account: no user is logged in.
     */
    public Account() {
        this("", "");
    }

    public Account(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getMacOfGateway() {
        return mMacOfGateway;
    }

    public void setMacOfGateway(String macOfGateway) {
        mMacOfGateway = macOfGateway;
    }

    /**
     * Written to the log, so the password is left out.
     */
    @Override
    public String toString() {
        return String.format("Account{username=%s, macOfGateway=%s}", mUsername, mMacOfGateway);
    }
}
