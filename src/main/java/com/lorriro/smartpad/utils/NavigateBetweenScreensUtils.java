/*
 * Chooses which activity to open based on the account controller's mode and connectivity,
 * finishing the current activity each time. When online in web mode with an unknown login state,
 * it registers the caller's listener and defers the choice. The listener is expected to call the
 * int overload once the state is known.
 */
package com.lorriro.smartpad.utils;

import android.app.Activity;
import android.content.Intent;

import com.lorriro.smartpad.ChoiceModeActivity;
import com.lorriro.smartpad.MainActivity;
import com.lorriro.smartpad.WebAccountActivity;
import com.lorriro.smartpad.account.AccountController;
import com.lorriro.smartpad.app.SmartPadApp;

public class NavigateBetweenScreensUtils {
    public static void navigateToCorrectScreen(AccountController.LogListener listener, Activity activity) {
        // The state is read once up front and passed along to the int overload.
        int state = SmartPadApp.getInstance().getAccountController().getState();
        AccountController ac = SmartPadApp.getInstance().getAccountController();
        // While online in web mode with the login state unknown, navigation waits. The listener is
        // registered with the account controller instead.
        if(NetworkConnectionHelper.isConnected(activity) && state == AccountController.STATE_LOG_UNKNOW && ac.getMode()==AccountController.MODE_WEB){
            registerToGetAccountState(listener);
        }else{
            navigateToCorrectScreen(state, activity);
        }
    }

    public static void showWebScreen(Activity activity) {
        // Finishing before starting the next screen keeps the current one out of the back stack.
        activity.finish();
        activity.startActivity(new Intent(activity, WebAccountActivity.class));
    }

    public static void showMainScreen(Activity activity) {
        activity.finish();
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    private static void showChoice(Activity activity) {
        activity.finish();
        activity.startActivity(new Intent(activity, ChoiceModeActivity.class));
    }

    private static void registerToGetAccountState(AccountController.LogListener listener) {
        SmartPadApp.getInstance().getAccountController().addLogListener(listener);
    }

    /**
     * No mode chosen shows the choice screen and local mode the main screen. Web mode shows the web
     * screen when connected, otherwise the main screen. Any other mode throws.
     */
    public static void navigateToCorrectScreen(int state, Activity activity) {
        // The mode is read again inside the switch and in the error message, so the two reads
        // could differ if the mode changes in between.
        AccountController ac = SmartPadApp.getInstance().getAccountController();
        switch (ac.getMode()) {
            case AccountController.MODE_NOT_CHOICE: {
                showChoice(activity);
                break;
            }
            case AccountController.MODE_LOCAL: {
                showMainScreen(activity);
                break;
            }
            case AccountController.MODE_WEB: {
                // Connectivity is checked again at this point, so a connection lost since the
                // first check falls back to the main screen.
                if (NetworkConnectionHelper.isConnected(activity))
                    showWebScreen(activity);
                else
                    showMainScreen(activity);
                break;
            }
            default:
                throw new RuntimeException("Not Supported mode. Mode = " + ac.getMode());
        }
    }
}
