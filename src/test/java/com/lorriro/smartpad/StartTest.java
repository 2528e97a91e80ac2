/*
 * Checks how the launch routes: a first start passes the splash to the mode choice, and the chosen
 * mode then decides the screen on later restarts.
 */
package com.lorriro.smartpad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1, J2: the start routes by the saved mode and the login; the choice of mode is kept. */
public class StartTest extends AppTest {

    @Test
    public void firstStartAsksForTheModeAndKeepsTheChoice() {
        host.startLauncher();
        assertEquals(SplashActivity.class, host.getActivity().getClass());
        // Four seconds of app time carry the splash on to the mode choice.
        host.idle(4000);
        assertEquals(ChoiceModeActivity.class, host.getActivity().getClass());

        assertShows(run("tap Locally, over Bluetooth", "wait 2"), "MainActivity", "HomeFragment", "Add device");

        // The local choice was kept, so a restart goes straight to MainActivity with no splash
        // wait and no choice.
        restart();
        assertEquals(MainActivity.class, host.getActivity().getClass());
    }

    @Test
    public void internetModeWithoutNetworkGoesToTheMainScreen() {
        start();
        run("network off", "tap Over the internet", "wait 2");
        assertEquals(MainActivity.class, host.getActivity().getClass());

        // The internet choice was kept despite the failed start, so with the network back a
        // restart opens the web account.
        run("network on");
        restart();
        assertEquals(WebAccountActivity.class, host.getActivity().getClass());
    }
}
