/*
 * Holds settings in a process-local map, so nothing survives the process. Reads lock the map and
 * fall back to the caller's default when a key is missing or holds null. Each edit() returns a
 * fresh editor that gathers changes in its own map; they reach the shared map only when commit
 * copies them in under both locks.
 */
package com.lorriro.smartpad.settings;

import java.util.HashMap;
import java.util.Map;

import pl.zalbeno.diagnostics.Log;

public class MemorySettingsPersister implements ISettingsPersister {
    /**
     * Shared by all editors and guarded by synchronizing on itself; editors write into it only
     * inside commit.
     */
    private final Map<String, Object> mValues = new HashMap<String, Object>();
    private static final String TAG = MemorySettingsPersister.class.getName();

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Log.d(TAG, String.format("getBoolean(%s)", key));
        synchronized (mValues) {
            Object value = mValues.get(key);
            if (value != null) {
                // Unboxing cast: a key that holds a value of another type throws
                // ClassCastException instead of returning the default.
                defaultValue = (boolean) value;
            }
            return defaultValue;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Log.d(TAG, String.format("getInt(%s)", key));
        synchronized (mValues) {
            Object value = mValues.get(key);
            if (value != null) {
                defaultValue = (int) value;
            }
            return defaultValue;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        Log.d(TAG, String.format("getString(%s)", key));
        synchronized (mValues) {
            Object value = mValues.get(key);
            // A null left by putString(key, null) reads as absent, so the default comes back,
            // matching the removal done by the SharedPreferences version.
            if (value != null) {
                defaultValue = (String) value;
            }
            return defaultValue;
        }
    }

    @Override
    public Editor edit() {
        Log.d(TAG, "edit");
        // A new editor each call, so pending changes in one editor are invisible to reads and to
        // other editors until it commits.
        return new MemoryEditor();
    }

    private class MemoryEditor implements Editor {
        private final Map<String, Object> mNewValues = new HashMap<String, Object>();

        @Override
        public Editor putBoolean(String key, boolean value) {
            Log.d(TAG, String.format("putBoolean(%s) = %b", key, value));
            synchronized (mNewValues) {
                mNewValues.put(key, value);
                return this;
            }
        }

        @Override
        public Editor putInt(String key, int value) {
            Log.d(TAG, String.format("putInt(%s) = %d", key, value));
            synchronized (mNewValues) {
                mNewValues.put(key, value);
                return this;
            }
        }

        @Override
        public Editor putString(String key, String value) {
            Log.d(TAG, String.format("putString(%s) = %s", key, value));
            synchronized (mNewValues) {
                if (value == null) {
                    // The key is kept with a null value rather than removed; the getters treat it
                    // as missing.
                    mNewValues.put(key, null);
                } else {
                    mNewValues.put(key, value);
                }
                return this;
            }
        }

        @Override
        public boolean commit() {
            Log.d(TAG, "commit");
            // Locks the pending map and then the shared one; later puts of the same key have
            // already overwritten earlier ones, and clearing lets the editor be reused. It always
            // reports success.
            synchronized (mNewValues) {
                synchronized (mValues) {
                    for (Map.Entry<String, Object> entry : mNewValues.entrySet()) {
                        mValues.put(entry.getKey(), entry.getValue());
                    }
                    mNewValues.clear();
                }
                return true;
            }
        }
    }
}
