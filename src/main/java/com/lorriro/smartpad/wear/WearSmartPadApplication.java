/*
 * Configures the wear build's application object by overriding the factory for its account
 * controller, so that controller is built with a NullAccountService instead of any other account
 * service.
 */
package com.lorriro.smartpad.wear;

import android.content.Context;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.account.provider.AccountService;
import com.lorriro.smartpad.account.provider.NullAccountService;

public class WearSmartPadApplication extends Application{
    @Override
    protected AccountController getAccountController() {
        // The anonymous subclass is the only place the account service is chosen;
        // setAccountService receives a Context but ignores it and passes the controller itself to
        // NullAccountService.
        return new AccountController(this) {
            @Override
            protected AccountService setAccountService(Context context) {
                return new NullAccountService(this);
            }
        };
    }
}
