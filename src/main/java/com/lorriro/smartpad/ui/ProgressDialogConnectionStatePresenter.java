/*
 * Shows a spinner dialog listing the names of devices that SmartPadApp reports as connecting. It
 * hides the dialog when none are connecting or when connection events are hidden. Every public
 * call re-runs showConnectionState(), which reads the current list again. The dialog is created
 * once, reused, and its message is rewritten on each update. mConnectionEventsHidden keeps the
 * dialog away until showConnectionEvents clears the flag.
 */
package com.lorriro.smartpad.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.library.R;

import java.util.List;

import pl.zalbeno.diagnostics.Log;

public final class ProgressDialogConnectionStatePresenter implements IConnectionStatePresenter {
    private static final String TAG = ProgressDialogConnectionStatePresenter.class.getName();

    private final Context mContext;
    private ProgressDialog mProgressDialog;
    private boolean mConnectionEventsHidden = false;

    public ProgressDialogConnectionStatePresenter(Context host) {
        mContext = host;
    }

    @Override
    public void hideConnectionEvents() {
        Log.d(TAG, "hideConnectionEvents");
        this.mConnectionEventsHidden = true;
        // With the flag set, this re-evaluation always ends in hideProgressDialog, dismissing any
        // open dialog.
        showConnectionState();
    }

    @Override
    public void showConnectionEvents() {
        Log.d(TAG, "showConnectionEvents");
        this.mConnectionEventsHidden = false;
        showConnectionState();
    }

    @Override
    public void showConnectionState(SmartDevice device) {
        Log.d(TAG, "showConnectionState");

        // Rebuilds the dialog from the app's full list of connecting devices.
        showConnectionState();

        if (this.mConnectionEventsHidden) {
            return;
        }
    }

    private synchronized void showConnectionState() {
        // check if there are any devices connecting - show progress dialog if necessary
        if (!this.mConnectionEventsHidden) {
            List<SmartDevice> pendingConnections = SmartPadApp.getInstance().getConnectingDevices();

            // An empty list falls through to hiding the dialog.
            if (pendingConnections.size() != 0) {
                showProgressDialog(pendingConnections);
                return;
            }
        }

        // else hide progress dialog
        hideProgressDialog();
    }

    private synchronized void hideProgressDialog() {
        Log.d(TAG, "hideProgressDialog");
        // Dismisses only a dialog that exists and is currently showing.
        if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
            this.mProgressDialog.dismiss();
            this.mProgressDialog = null;
        }
    }

    private synchronized void showProgressDialog(List<SmartDevice> pendingConnections) {
        Log.d(TAG, "showProgressDialog");

        // Created on first use and reused afterwards, so repeated updates only change the message.
        if (this.mProgressDialog == null) {
            this.mProgressDialog = new ProgressDialog(this.mContext, R.style.ProgressDialogTheme);
            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        // Message layout: the title, a blank line, then one name per line indented four spaces.
        // For devices A and B it is "title\n\n    A\n    B".
        StringBuilder sb = new StringBuilder();

        sb.append(this.mContext.getString(R.string.progress_connecting_title));
        sb.append('\n');

        for (SmartDevice device : pendingConnections) {
            sb.append("\n    ");
            sb.append(device.getName());
        }

        this.mProgressDialog.setMessage(sb.toString());

        // Shows only when not already visible, so a message update on an open dialog does not show
        // it again.
        if (!this.mProgressDialog.isShowing()) {
            this.mProgressDialog.show();
        }
    }
}
