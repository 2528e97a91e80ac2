/*
 * Exercises the web account against local portal and SNS servers: logging in from a first
 * internet-mode start, failed logins, timed renewal, logout, and push registration for the
 * account's gateway. Every test logs in with the one account added before it, whose gateway id
 * ends the TOPIC name. The overridden run fails a test on any app error shown after any single
 * action. Request counts and state read back from both servers show what the app actually sent.
 */
package com.lorriro.smartpad.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.lorriro.smartpad.AppTest;

import host.web.LocalServers;
import host.web.PortalServer;
import host.web.SnsServer;

/** J3-J6: the web account (log in and out, the portal) and push notifications. */
public class WebAccountTest extends AppTest {

    /**
     * The SNS application the app's endpoint must be created under; TOPIC is the gateway's topic,
     * named after the gateway id given to the account in addAccount.
     */
    private static final String APPLICATION = "arn:aws:sns:local:000000000000:app/GCM/smartpad";
    private static final String TOPIC = "arn:aws:sns:local:000000000000:smartpad-001122AABBCC";
    private static final String PORTAL = "[web @id/web_account_web_view] http://127.0.0.1:18080/";

    private PortalServer mPortal;
    private SnsServer mSns;

    /**
     * Before each test the portal and SNS servers are fetched, and the account every test logs in
     * with is added.
     */
    @Before
    public void addAccount() {
        mPortal = LocalServers.portal();
        mSns = LocalServers.sns();
        mPortal.addAccount("alice", "secret1", "001122AABBCC");
    }

    /** As AppTest.run; no exception of the app may show either. */
    @Override
    protected String run(String... actions) {
        // Only the last action's screen is returned, but each action's screen is checked, so an
        // app error shown between steps still fails the test.
        String out = "";
        for (String action : actions) {
            out = super.run(action);
            assertFalse(out, out.contains("  * app error: "));
        }
        return out;
    }

    /** First start in internet mode, logged in as alice: the portal. */
    private String logIn() {
        start();
        // The username and password are typed before the tap, and the two-second wait lets the
        // login request and the portal page finish.
        return run("tap Over the internet", "type @id/account_fragment_username_edit_text alice",
                "type @id/account_fragment_password_edit_text secret1", "tap Log in", "wait 2");
    }

    @Test
    public void logInWithAWrongPasswordThenTheRightOneAndLogOutFromTheAccountMenu() {
        start();
        run("tap Over the internet", "type @id/account_fragment_username_edit_text alice");
        // A four-character password leaves Log in disabled.
        assertShows(run("type @id/account_fragment_password_edit_text abcd"), "Log in [disabled]");
        // A wrong password keeps the user on AccountFragment, and the toast and the portal's
        // request count show that the login was sent and refused.
        assertShows(run("type @id/account_fragment_password_edit_text wrong", "tap Log in", "wait 1"), "AccountFragment");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(mPortal.getLoginRequests() > 0);
        assertFalse(mPortal.isLoggedIn("alice"));

        assertShows(run("type @id/account_fragment_password_edit_text secret1", "tap Log in", "wait 2"),
                "WebAccountFragment");
        assertTrue(mPortal.isLoggedIn("alice"));

        assertShows(run("tap Local", "menu Account"), "AccountFragment", "Log out", "Open web account");
        assertShows(run("tap Log out", "wait 2"), "Log in [disabled]");
        assertFalse(mPortal.isLoggedIn("alice"));
        // The account is forgotten: the next start asks for it.
        assertShows(restart(), "WebAccountActivity", "AccountFragment", "Log in [disabled]");
    }

    @Test
    public void aLoginThatFailsWithoutAnAnswerOrOfflineLogoutEndsTheWait() {
        logIn();
        // With the portal stopped, the login at the next start gets no answer, yet the start must
        // still settle on the login form.
        mPortal.stop();
        assertShows(restart(), "WebAccountActivity", "AccountFragment");
        mPortal.start();

        // With the portal back, a login from the form and then a logout with the network off must
        // both finish, and the latest toast must not be the failed-login message.
        run("wait 2", "tap Log in", "wait 2", "tap Local", "menu Account", "network off", "tap Log out", "wait 1");
        assertFalse("Login failed".equals(ShadowToast.getTextOfLatestToast()));
        run("network on");
    }

    @Test
    public void theLoginIsRenewedEveryFiveMinutes() {
        logIn();
        // Five minutes of main-looper time trigger one renewal, so the count goes from the first
        // login's 1 to 2.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        host.idle(2000);
        assertEquals(2, mPortal.getLoginRequests());

        // Only while the app is on screen.
        run("back");
        // After back leaves the app, the same five minutes add no request, so the count stays at
        // 2.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        host.idle(2000);
        assertEquals(2, mPortal.getLoginRequests());
    }

    @Test
    public void theLoggedInUserSeesThePortalAlsoAfterARestart() {
        assertShows(logIn(), PORTAL + " | Welcome, alice Gateway: 001122AABBCC");

        assertShows(restart(), "WebAccountActivity", PORTAL + " | Welcome, alice");
        // The restart logs in again from the saved account, which makes the second request.
        assertEquals(2, mPortal.getLoginRequests());
    }

    @Test
    public void loginRegistersForPushesOfTheGatewayAndLogoutUnsubscribes() {
        logIn();
        host.idle(2000);
        // Exactly one endpoint exists under the application, and its Token attribute is the token
        // the app saved under gcm_pref.
        List<String> endpoints = mSns.getEndpointArns(APPLICATION);
        assertEquals(1, endpoints.size());
        String token = host.getApplication().getSharedPreferences("gcm_pref", 0).getString("token_pref", null);
        assertEquals(token, mSns.getEndpointAttributes(endpoints.get(0)).get("Token"));
        assertEquals(endpoints, new ArrayList<String>(mSns.getSubscriptions(TOPIC).values()));
        assertEquals("smartpad-001122AABBCC", mSns.getTopicAttributes(TOPIC).get("DisplayName"));

        // Logging in again finds the endpoint of the token and the subscription that are there.
        restart();
        host.idle(2000);
        // Logging in again must reuse that endpoint and subscription rather than add a second of
        // either.
        assertEquals(endpoints, mSns.getEndpointArns(APPLICATION));
        assertEquals(1, mSns.getSubscriptions(TOPIC).size());

        run("tap Local", "menu Account", "tap Log out", "wait 2");
        // Logout removes the subscription but keeps the endpoint for the token.
        assertTrue(mSns.getSubscriptions(TOPIC).isEmpty());
        assertEquals(endpoints, mSns.getEndpointArns(APPLICATION));
    }

    @Test
    public void withThePushServiceDownAtLoginTheAccountStillWorks() {
        // Crashes on any thread are collected by a temporary default handler; the old handler is
        // restored in finally.
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            mSns.stop();
            assertShows(logIn(), "WebAccountFragment");
            host.idle(2000);
            // No subscription was stored: the logout has none to end.
            mSns.start();
            assertShows(run("tap Local", "menu Account", "tap Log out", "wait 2"), "Log in [disabled]");
            assertFalse(mPortal.isLoggedIn("alice"));
            // No thread may have died during the failed push registration or the logout that
            // followed.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aPushShowsANotificationThatOpensTheWebScreen() {
        logIn();
        // The repeat window runs on the real clock. The first notification in the JVM loads the notification
        // classes inside its window (over a second on a busy machine), so the repeat follows another message.
        String screen = run("tap Local", "push Motion;Hall", "push Alarm;Door open;Kitchen",
                "push Alarm;Door open;Kitchen");
        assertShows(screen, "notification: Motion | Hall");
        // Splitting on the Alarm text gives one more piece than there are matches, so exactly one
        // Alarm notification must show after two identical pushes.
        assertEquals(1, screen.split("notification: Alarm \\| Door open / Kitchen").length - 1);
        assertShows(run("tap Alarm", "wait 1"), "WebAccountActivity", "WebAccountFragment");

        // The app is not running when the push arrives.
        host.endProcess();
        // The application is created again after endProcess, with no activity running, before the
        // push arrives.
        host.getApplication().onCreate();
        run("push Window;Open");
        // Tapping that notification opens the portal already logged in from the saved account.
        assertShows(run("tap Window", "wait 2"), "WebAccountActivity", PORTAL + " | Welcome, alice");
    }
}
