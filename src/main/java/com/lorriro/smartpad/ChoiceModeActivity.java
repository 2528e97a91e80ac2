/*
 * Screen for choosing between web and local mode. ChoiceModeFragment reports the choice, the mode
 * is stored on the shared account controller, and the navigation helper picks the next screen. The
 * activity passes itself as the log listener, so when login state changes it unregisters and
 * navigates by that state. Resume and pause are forwarded to SmartPadApp.
 */
package com.lorriro.smartpad;

import android.os.Bundle;
import android.view.View;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.fragments.mode.ChoiceModeFragment;
import com.lorriro.smartpad.ui.SmartPadActionBar;
import com.lorriro.smartpad.utils.NavigateBetweenScreensUtils;

public class ChoiceModeActivity extends BaseActivity
        implements ChoiceModeFragment.OnChangeModeListener, AccountController.LogListener,
        SmartPadActionBar.OnChangeModeActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_mode);
        // The fragment manager restores the fragment after recreation, so it is added only when
        // the container is empty, which avoids a duplicate.
        if (getFragmentManager().findFragmentById(R.id.activity_choice_mode_container) == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_choice_mode_container, new ChoiceModeFragment())
                    .commit();
        }
        // Hides the action bar's spinner and choice items on this screen.
        mSmartPadActionBar.setSpinnerVisible(View.INVISIBLE);
        mSmartPadActionBar.setChoiceVisible(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SmartPadApp.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SmartPadApp.getInstance().onPause();
    }

    @Override
    public void onSetModeInternet() {
        setMode(AccountController.MODE_WEB);
    }

    @Override
    public void onSetModeLocal() {
        setMode(AccountController.MODE_LOCAL);
    }

    /**
     * Stores the mode first, then lets the navigation helper choose a screen, passing this
     * activity as the listener that userChangedState later removes.
     */
    private void setMode(int mode) {
        SmartPadApp.getInstance().getAccountController().setMode(mode);
        NavigateBetweenScreensUtils.navigateToCorrectScreen(this, this);
    }

    @Override
    public void userChangedState(int loginState) {
        SmartPadApp.getInstance().getAccountController().removeLogListener(this);
        NavigateBetweenScreensUtils.navigateToCorrectScreen(loginState, this);
    }

    @Override
    public void onChangeModeActionListener() {
    }

    @Override
    public int getChangeModeActionResources() {
        return R.string.change_state_internet;
    }
}
