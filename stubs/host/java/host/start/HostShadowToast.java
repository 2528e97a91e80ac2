// Stand-in for the Android host / launcher: a text toast as Android makes it for an app that targets an SDK below 30.
// Robolectric's ShadowToast.makeText leaves the toast without a view; on a device Toast.makeText inflates the
// system's toast layout, whose TextView android.R.id.message holds the text (the app finds it there). The start
// programs (and tests that drive the app through Host) run with this shadow.
package host.start;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Toast.makeText with the system's message view. */
@Implements(Toast.class)
public class HostShadowToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
