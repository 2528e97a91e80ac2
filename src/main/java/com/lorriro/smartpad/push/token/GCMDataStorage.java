package com.lorriro.smartpad.push.token;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class describe how to store data of process retrieve registration token
 * for Google Notification Service.
 */
public class GCMDataStorage {
    /**
     * Keys inside the private preferences file; the token and the registered flag are always
     * written together.
     */
    private static final String TOKEN_PREF = "token_pref";
    private static final String IF_REGISTERED_PREF = "is_registered_pref";
    /**
     * File located in private data,
     * that nobody cannot access from outside.
     */
    private static final String GCM_FILE = "gcm_pref";
    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context Context of Application.
     */
    protected GCMDataStorage(Context context) {
        mContext = context;
    }

    /**
     * Method retrieved previous token,
     * that returns after correct registration.
     *
     * @return String - token of registration.
     */
    protected String getToken() {
        // Returns null until a token has been stored.
        return getSharedPreferences().getString(TOKEN_PREF, null);
    }

    /**
     * Method that changed state of registration.
     *
     * @param token - token return from correct registration to
     *              Google Notification Service.
     */
    protected void registeredCorrect(String token) {
        // Flag and token go through one editor and one apply(), so they are committed together;
        // apply() writes to disk in the background.
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IF_REGISTERED_PREF, true);
        editor.putString(TOKEN_PREF, token);
        editor.apply();
    }

    protected SharedPreferences getSharedPreferences() {
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        return mContext.getSharedPreferences(GCM_FILE, 0);
    }

    /**
     * Method check if it needed to register again.
     *
     * @return boolean - true if need to register,
     * and false if it need not be.
     */
    protected boolean checkIfItNeedToRegister() {
        // A missing flag reads as false, so a fresh install needs registration.
        return !getSharedPreferences().getBoolean(IF_REGISTERED_PREF, false);
    }
}
