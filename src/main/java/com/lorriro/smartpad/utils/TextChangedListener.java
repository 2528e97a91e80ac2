/*
 * Empty bodies for the two earlier TextWatcher callbacks leave afterTextChanged as the only
 * abstract method a subclass writes.
 */
package com.lorriro.smartpad.utils;

import android.text.TextWatcher;

/**
 * TextWatcher for listeners that only need afterTextChanged.
 */
public abstract class TextChangedListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
