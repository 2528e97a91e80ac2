/*
 * Hosts the web-account area. On first creation it picks one fragment for the container by Android
 * version and login state, and later swaps to the remote account view when the account fragment
 * asks. The action bar's change-mode action leads back to the main screen, and resume and pause
 * are forwarded to SmartPadApp.
 */
package com.lorriro.smartpad;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.fragments.account.AccountFragment;
import com.lorriro.smartpad.fragments.web.NotAbleFragment;
import com.lorriro.smartpad.fragments.web.WebAccountFragment;
import com.lorriro.smartpad.ui.SmartPadActionBar;
import com.lorriro.smartpad.utils.NavigateBetweenScreensUtils;

public class WebAccountActivity extends BaseActivity
        implements SmartPadActionBar.OnChangeModeActionListener,
        AccountFragment.AccountScreenListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_account);
        // Fills only an empty container, so a fragment restored after recreation is kept rather
        // than chosen again.
        if (getFragmentManager().findFragmentById(R.id.web_account_activity_container) == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.web_account_activity_container, choiceScreen())
                    .commit();
        }

        mSmartPadActionBar.setSpinnerVisible(View.INVISIBLE);
    }

    @NonNull
    private Fragment choiceScreen() {
        // Below Lollipop the not-able screen wins regardless of login. From Lollipop on, a
        // logged-in user gets WebAccountFragment and others get AccountFragment. For example, API
        // 19 always yields NotAbleFragment.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                new NotAbleFragment() :
                SmartPadApp.getInstance().getAccountController().isLogin() ?
                        new WebAccountFragment() :
                        new AccountFragment();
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
    public void onChangeModeActionListener() {
        NavigateBetweenScreensUtils.showMainScreen(this);
    }

    @Override
    public int getChangeModeActionResources() {
        return R.string.change_state_local;
    }

    @Override
    public AccountController getAccountController() {
        return SmartPadApp.getInstance().getAccountController();
    }

    @Override
    public void onShowRemoteAccount() {
        // Replaced without a back stack entry, so Back leaves the activity instead of returning to
        // the account fragment.
        getFragmentManager().beginTransaction().replace(R.id.web_account_activity_container, new WebAccountFragment()).commit();
    }
}
