// Stand-in for the Android host / launcher: the Wear program. Under Robolectric it starts the watch app as the
// watch's launcher does (Application WearSmartPadApplication, activity MainWearActivity, resources of a round
// 240dp watch screen with the `watch` qualifier) and runs a user's actions from the file named by the system property
// `actions`.
package host.start;

import android.content.ComponentName;
import android.content.Intent;

import com.lorriro.smartpad.wear.WearSmartPadApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.ble.HostShadowBluetoothGatt;

/**
 * mvn -B -q test -Dtest=StartWear -Dsurefire.failIfNoSpecifiedTests=false -Dactions=examples/wear.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WearSmartPadApplication.class, qualifiers = StartWear.QUALIFIERS, shadows = {HostShadowActivity.class, HostShadowToast.class, HostShadowBluetoothGatt.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWear {

    /** The watch's screen: the Wear layouts (layout-watch) on a round 240dp screen. */
    public static final String QUALIFIERS = "w240dp-h240dp-round-watch";
    private static final String WEAR_ACTIVITY = "com.lorriro.smartpad.wear.activity.MainWearActivity";

    @Test
    public void start() throws Exception {
        Host host = new Host();
        StartPhone.installModules(host);
        launch(host);
        host.runProgram();
    }

    /** The watch's launcher starts MainWearActivity. */
    public static void launch(Host host) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(host.getApplication().getPackageName(), WEAR_ACTIVITY));
        host.startActivity(intent);
    }
}
