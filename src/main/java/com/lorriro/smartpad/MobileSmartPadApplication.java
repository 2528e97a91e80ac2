/*
 * Supplies the concrete account controller: an anonymous AccountController whose account service
 * is a LorriRoWebAccountService built from that controller and the given context.
 */
package com.lorriro.smartpad;

import android.content.Context;

import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.account.provider.AccountService;
import com.lorriro.smartpad.account.provider.LorriRoWebAccountService;

/**
 * Concrete application that backs accounts with the LorriRo web account service.
 */
public class MobileSmartPadApplication extends Application {

    @Override
    protected AccountController getAccountController() {
        return new AccountController(this) {
            @Override
            protected AccountService setAccountService(Context context) {
                // Here this is the anonymous controller, not the application.
                return new LorriRoWebAccountService(this, context);
            }
        };
    }
}
