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
        int state = SmartPadApp.getInstance().getAccountController().getState();
        AccountController ac = SmartPadApp.getInstance().getAccountController();
        // While online in mode 2 with state -1, navigation waits. The listener is registered with
        // the account controller instead.
        if(NetworkConnectionHelper.isConnected(activity) && state == -1 && ac.getMode()==2){
            registerToGetAccountState(listener);
        }else{
            navigateToCorrectScreen(state, activity);
        }
    }

    /**
     * The current activity is finished so the new screen replaces it in the back stack.
     */
    public static void showWebScreen(Activity activity) {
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
     * Mode 0 shows the choice screen and mode 1 the main screen. Mode 2 shows the web screen when
     * connected, otherwise the main screen. Any other mode throws.
     */
    public static void navigateToCorrectScreen(int state, Activity activity) {
        AccountController ac = SmartPadApp.getInstance().getAccountController();
        switch (ac.getMode()) {
            case 0: {
                showChoice(activity);
                break;
            }
            case 1: {
                showMainScreen(activity);
                break;
            }
            case 2: {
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
