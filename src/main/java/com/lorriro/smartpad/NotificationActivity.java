package com.lorriro.smartpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorriro.smartpad.app.SmartPadApp;

import pl.zalbeno.utils.Check;

/**
 * Invisible activity opened from a notification.
 * <p>
 * When the main screen is running, it marks a remote start. Otherwise, when the
 * application is not running, it opens the web account screen.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the main screen is running, only the remote-start flag is set.
        if (Check.isActivityRunning(MainActivity.class, getBaseContext())) {
            SmartPadApp.getInstance().setIsStartRemote(true);
        } else if (!Check.isAppRunning(NotificationActivity.class, getBaseContext())) {
            Intent intent = new Intent(this, WebAccountActivity.class);
            startActivity(intent);
        }
        // Always finishes, so this activity never stays on screen.
        finish();
    }
}
