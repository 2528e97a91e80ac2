/*
 * Adapts Android SharedPreferences to the settings persister interface, logging each read and
 * write at debug level. Reads pass the caller's default straight through. Each edit() wraps a new
 * SharedPreferences.Editor, and its changes are written only when the wrapper's commit is called.
 */
package com.lorriro.smartpad.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import pl.zalbeno.diagnostics.Log;

public class SharedPreferencesSettingsPersister implements ISettingsPersister {
    private final SharedPreferences mSharedPreferences;
    private static final String TAG = SharedPreferencesSettingsPersister.class.getName();

    public SharedPreferencesSettingsPersister(SharedPreferences sharedPreferences) {
        // Not null-checked; a null preferences object fails on first use.
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Log.d(TAG, String.format("getBoolean(%s)", key));
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Log.d(TAG, String.format("getInt(%s)", key));
        return mSharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Log.d(TAG, String.format("getString(%s)", key));
        return mSharedPreferences.getString(key, defaultValue);
    }

    /**
     * The lint warning is suppressed because the platform editor is committed later, by the
     * caller, through the returned wrapper.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    public Editor edit() {
        Log.d(TAG, "edit");
        return new SharedPreferencesEditor(mSharedPreferences.edit());
    }

    private class SharedPreferencesEditor implements Editor {
        private final SharedPreferences.Editor mEditor;

        public SharedPreferencesEditor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            Log.d(TAG, String.format("putBoolean(%s) = %b", key, value));
            mEditor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            Log.d(TAG, String.format("putInt(%s) = %d", key, value));
            mEditor.putInt(key, value);
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            Log.d(TAG, String.format("putString(%s) = %s", key, value));
            if (value == null) {
                // A null value removes the key, so a later getString returns the caller's default,
                // just as the in-memory persister does.
                mEditor.remove(key);
            } else {
                mEditor.putString(key, value);
            }
            return this;
        }

        @Override
        public boolean commit() {
            Log.d(TAG, "commit");
            // SharedPreferences commit writes synchronously and returns whether the write
            // succeeded; that result is passed back unchanged.
            return mEditor.commit();
        }
    }
}
