// Stand-in for the Android host: the system WebView's cookie store (android.webkit.CookieManager) as a device has it.
// Robolectric's RoboCookieManager throws a NullPointerException for setCookie(url, null); the system WebView hands the
// null value on as an empty cookie line, which sets nothing. The start programs (and tests that drive the app through
// Host) run with this shadow.
package host.start;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

/** CookieManager.getInstance(): one cookie store a run (a test), on which setCookie(url, null) sets nothing. */
@Implements(CookieManager.class)
public class HostShadowCookieManager extends ShadowCookieManager {

    private static Application sApplication;
    private static CookieManager sCookieManager;

    @Implementation
    protected static synchronized CookieManager getInstance() {
        if (sCookieManager == null || sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sCookieManager = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value) {
                    if (value != null) {
                        super.setCookie(url, value);
                    }
                }
            };
        }
        return sCookieManager;
    }
}
