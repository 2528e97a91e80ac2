/*
 * Provides an action-mode callback whose menu holds a text field for renaming a device, plus a
 * listener that commits the new name. onCreateActionMode fills the field with getName(), caps its
 * length and attaches the listener returned by createNameEditor. The name is committed when the
 * keyboard's Done action fires, or when the mode is closed any way other than back. onBackPressed
 * must be called before the mode is destroyed for the edit to be discarded. Subclasses supply the
 * menu, the view ids, the length cap and the actual save through the abstract hooks.
 */
package com.lorriro.smartpad.utils;

import android.app.Activity;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriro.smartpad.app.MessagePresenter;

import pl.zalbeno.diagnostics.Log;

public abstract class BackActionModeCallback implements ActionMode.Callback {
    private final Activity mActivity;
    /**
     * Reset to false on every create, so a back press only discards the edit of the mode that is
     * currently open.
     */
    protected boolean mIsBackPressed;
    private NameEditListener mDeviceEdit;

    public BackActionModeCallback(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
        Log.d("TEST", "onCreateActionMode");
        mIsBackPressed = false;
        createMenu(menu);
        EditText deviceEditText = getEditText(menu);
        deviceEditText.setText(getName());
        deviceEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxDeviceNameLength())});
        // The listener is created only after setText, so its constructor's call to getName()
        // captures the name as it was when the mode opened.
        mDeviceEdit = createNameEditor(this);
        deviceEditText.setOnEditorActionListener(mDeviceEdit);
        return true;
    }

    /**
     * Before onCreateActionMode has run there is no listener yet, and this does nothing.
     */
    public void finishActionMode() {
        if (mDeviceEdit != null) {
            mDeviceEdit.finishActionMode();
        }
    }

    /**
     * Assumes the menu item with getEditMenuId() exists and has an action view that contains
     * getEditNameId(); otherwise this throws.
     */
    private EditText getEditText(Menu menu) {
        MenuItem editItem = menu.findItem(getEditMenuId());
        View editView = editItem.getActionView();
        return (EditText) editView.findViewById(getEditNameId());
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Closing the mode any way other than back commits the edited text, unless it is empty once
     * control characters are stripped. A back press discards it.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The subclass hook runs first, on every close, including a back press.
        removeActionMode();
        if (!mIsBackPressed) {
            String editedName = getEditText(mode.getMenu()).getText().toString();
            // The check uses the stripped text, so a name made only of control characters, such as
            // a lone newline, is not committed.
            if (removeWithCharsFromText(editedName).length() > 0) {
                mDeviceEdit.setNameOfDevice(editedName);
            }
            if (mDeviceEdit != null) {
                hideKeyboard(mActivity);
            }
        }
    }

    public void onBackPressed() {
        mIsBackPressed = true;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A fresh, unattached view is used only to have something to ask for a window token.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Removes every code point from 0 through 31, so "Lamp\n" becomes "Lamp".
     */
    public static String removeWithCharsFromText(String text) {
        //remove all with chars for control commands
        return text.replaceAll("[\0-\u001f]", "");
    }

    protected abstract void createMenu(Menu menu);

    protected abstract int getEditMenuId();

    protected abstract int getEditNameId();

    protected abstract NameEditListener createNameEditor(BackActionModeCallback backActionModeCallback);

    protected abstract String getName();

    protected abstract int getMaxDeviceNameLength();

    protected abstract void removeActionMode();

    public static abstract class NameEditListener implements TextView.OnEditorActionListener {
        private String mName;

        public NameEditListener(BackActionModeCallback callback) {
            // Snapshot of the current name, used both to restore an emptied field and to skip
            // saving an unchanged name.
            mName = callback.getName();
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Log.d("TEST", "onEditorAction");

            // Other actions, and Done when it ends in an exception, fall through and return false.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    String newDeviceName = v.getText().toString();
                    //disallow empty names
                    if (newDeviceName == null || newDeviceName.length() == 0) {
                        // An empty field is refilled with the last saved name, and the event is
                        // consumed so the mode stays open.
                        v.setText(mName);
                        //disable focus from int
                        return true;
                    } else {
                        setNameOfDevice(newDeviceName);
                    }
                } catch (Exception e) {
                    // Errors are reported to the user instead of propagating out of the editor
                    // callback.
                    MessagePresenter.getInstance().showException(e);
                }

            }
            return false;
        }

        private void setNameOfDevice(String newDeviceName) {
            String deviceName = BackActionModeCallback.removeWithCharsFromText(newDeviceName);
            // The comparison uses the stripped text. A repeat call with the same text skips
            // setName because mName has already been updated, but finishActionMode still runs on
            // both branches.
            if (!mName.equals(deviceName)) {
                setName(deviceName);
                mName = deviceName;
                finishActionMode();
            } else {
                finishActionMode();
            }
        }

        protected abstract void finishActionMode();

        protected abstract void setName(String name);
    }
}
