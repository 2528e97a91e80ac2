/*
 * Key-value store for boolean, int and string settings; each read returns the given default when
 * the key is absent, and writes are batched in an Editor until commit.
 */
package com.lorriro.smartpad.settings;

/**
 * Specifies settings persistence interface.
 */
public interface ISettingsPersister {
    boolean getBoolean(String key, boolean defValue);

    int getInt(String key, int defValue);

    String getString(String key, String defValue);

    Editor edit();

    interface Editor {
        Editor putBoolean(String key, boolean value);

        Editor putInt(String key, int value);

        Editor putString(String key, String value);

        boolean commit();
    }
}
