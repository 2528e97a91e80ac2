/*
 * Works the places screen. Adding a place needs a position fix, and places are renamed,
 * repositioned, reordered by drag and deleted by fling. A place's own devices are reordered or
 * taken out, and each change is checked after a restart. recreateScreen rebuilds the shown
 * fragment from its class and arguments, as the system does, to check that the screen keeps its
 * place. Deleting the last place leaves a fresh, empty Home.
 */
package com.lorriro.smartpad.localpool;

import static org.junit.Assert.assertFalse;

import android.app.Fragment;
import android.app.FragmentManager;
import android.widget.ListView;

import com.lorriro.smartpad.devices.DeviceTest;
import com.lorriro.smartpad.R;

import org.junit.Test;

/** J32: places (local pools). */
public class LocalPoolsTest extends DeviceTest {

    private ListView list(int id) {
        return (ListView) host.getActivity().findViewById(id);
    }

    @Test
    public void createRenameMoveReorderAndDeleteAPlace() {
        startLocal();
        run("menu Local pools", "tap Add local pool");
        // Until a location arrives the new pool shows no position, and a toast says it is looking
        // for one.
        assertShows(host.getLastOutput(), "No position", "toast: Looking for position");
        assertShows(run("location 52.2297 21.0122"), "Position: 52.22970, 21.01220");
        run("longtap New pool", "type @id/group_name_edit_edit Office", "tap Add pool");
        assertShows(host.getLastOutput(), "LocalPoolListFragment", "  Home\n  Office\n");

        // The long tap on the position takes the next fix, 52.2301, 21.0125, as the place's new
        // position.
        run("tap Office", "longtap Position: 52.22970, 21.01220", "location 52.2301 21.0125", "back");

        // Row 1, Office, dragged onto row 0 moves it to the top; the fling then deletes row 1,
        // which is now Home.
        Finger.drag(host, list(R.id.local_pool_list_fragment_list), 1, 0);
        assertShows(run("wait 1"), "  Office\n  Home\n");
        Finger.fling(host, list(R.id.local_pool_list_fragment_list), 1);
        String screen = run("wait 1");
        assertFalse(screen, screen.contains("  Home\n"));

        restart();
        assertShows(run("menu Local pools"), "  Office\n  Add local pool");
        assertShows(run("tap @id/local_pool_row_name"), "Position: 52.23010, 21.01250");

        // a longitude between -1 and -2 is kept too
        run("longtap Position: 52.23010, 21.01250", "location 53.3811 -1.4701", "back", "location 50.0 10.0");
        restart();
        assertShows(run("menu Local pools", "tap @id/local_pool_row_name"), "Position: 53.38110, -1.47010");
    }

    @Test
    public void aPlacesDevicesAreReorderedAndTakenOut() {
        startLocal();
        add("plug", "Kitchen");
        add("door", "Porch");
        assertShows(run("menu Local pools"), "Home / Devices: 2");
        assertShows(run("tap @id/local_pool_row_name"), "Devices in this pool\n  Kitchen\n  Porch\n");

        // Porch, row 1, is dragged above Kitchen, and the restart shows that the new order was
        // saved.
        Finger.drag(host, list(R.id.local_pool_devieces), 1, 0);
        assertShows(run("wait 1"), "Devices in this pool\n  Porch\n  Kitchen\n");
        restart();
        assertShows(run("menu Local pools", "tap @id/local_pool_row_name"), "Devices in this pool\n  Porch\n  Kitchen\n");
        // Flinging row 1, Kitchen, takes it out of the place, so the home list loses it as well.
        Finger.fling(host, list(R.id.local_pool_devieces), 1);
        String home = run("back", "back");
        assertShows(home, "HomeFragment", "Porch");
        assertFalse(home, home.contains("Kitchen"));
        home = restart();
        assertShows(home, "Porch");
        assertFalse(home, home.contains("Kitchen"));
    }

    /** As the system does after a rotation: the shown screen is made anew from its class and arguments. */
    private String recreateScreen() {
        FragmentManager fragments = host.getActivity().getFragmentManager();
        Fragment shown = fragments.findFragmentById(R.id.fragment_container);
        // Only the arguments carry over to the new instance, so a place held in fields alone would
        // be lost.
        fragments.beginTransaction().replace(R.id.fragment_container,
                Fragment.instantiate(host.getActivity(), shown.getClass().getName(), shown.getArguments())).commit();
        return run("wait 1");
    }

    @Test
    public void aPlaceScreenThatTheSystemRecreatesKeepsItsPlace() {
        startLocal();
        add("plug", "Kitchen");
        run("menu Local pools", "tap @id/local_pool_row_name");
        assertShows(recreateScreen(), "rename)\n  Home\n", "Devices in this pool\n  Kitchen\n");

        run("back", "tap Add local pool");
        assertShows(recreateScreen(), "New pool");
    }

    @Test
    public void deletingTheOnlyPlaceLeavesAnEmptyNewHome() {
        startLocal();
        add("plug", "Kitchen");
        assertShows(run("menu Local pools"), "Home / Devices: 1");
        // Row 0 is the only place, Home, and it holds Kitchen.
        Finger.fling(host, list(R.id.local_pool_list_fragment_list), 0);
        String screen = run("wait 1");
        assertShows(screen, "  Home\n  Add local pool");
        screen = run("back");
        assertShows(screen, "  Home\n", "Add device");
        assertFalse(screen, screen.contains("Kitchen"));
    }
}
