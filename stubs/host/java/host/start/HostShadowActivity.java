// Stand-in for the Android host / launcher: Android's own back handling of an activity. Robolectric's
// ShadowActivity.onBackPressed only finishes the activity; on a device Activity.onBackPressed first collapses an
// expanded action view, then pops the fragment back stack, and finishes the activity only when there is nothing
// to pop. The start programs (and tests that drive the app through Host) run with this shadow.
package host.start;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Activity.onBackPressed as Android does it. */
@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity {

    @RealObject
    private Activity mRealActivity;

    @Implementation
    @Override
    protected void onBackPressed() {
        ActionBar actionBar = mRealActivity.getActionBar();
        if (actionBar != null && actionBar.collapseActionView()) {
            return;
        }
        FragmentManager fragmentManager = mRealActivity.getFragmentManager();
        if (!fragmentManager.isStateSaved() && fragmentManager.popBackStackImmediate()) {
            return;
        }
        mRealActivity.finish();
    }
}
