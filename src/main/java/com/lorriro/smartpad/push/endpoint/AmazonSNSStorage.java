/*
 * Stores the current SNS subscription ARN in a private shared preferences file, so the value
 * survives between subscribe and unsubscribe even across restarts. Every method is protected, so
 * only this package and subclasses use them.
 */
package com.lorriro.smartpad.push.endpoint;

import android.content.Context;
import android.content.SharedPreferences;

public class AmazonSNSStorage {

    private static final String AMAZON_FILE = "amazon_file";
    private static final String AMAZON_SNS_SUB_PREF = "amazon_sns_pref";
    private final Context mContext;

    protected AmazonSNSStorage(Context context){
        mContext = context;
    }

    protected void setAmazonSNSSubscription(String subscriptionARN) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AMAZON_SNS_SUB_PREF, subscriptionARN);
        // apply writes to disk in the background, while the in-memory value is visible to the next
        // read at once.
        editor.apply();
    }

    protected String getAmazonSNSSubscription() {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(AMAZON_SNS_SUB_PREF, null);
    }

    protected SharedPreferences getSharedPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return mContext.getSharedPreferences(AMAZON_FILE, 0);
    }
}
