/*
 * Runs firmware updates end to end. serve writes one image per firmware line into a temporary
 * folder, together with the Firmware.txt list, and points the local firmware server at it; open
 * adds a simulated device and opens its screen. Each test then follows the offer, the progress
 * dialog and the device's new revision. Comparing received images byte for byte with served shows
 * the device got exactly the served file, and the server's request log shows which files were
 * fetched.
 */
package com.lorriro.smartpad.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriro.smartpad.devices.DeviceTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import host.ble.SimClim;
import host.ble.SimLite;
import host.ble.SimPlug;
import host.ble.SimulatedBle;
import host.ble.SimulatedDevice;
import host.web.LocalServers;

/**
 * J29, J30: firmware updates from the device screens, against the local firmware server and the
 * simulated devices. Every device starts at V1.0 running image AAAA.
 */
public class FirmwareUpdateTest extends DeviceTest {

    /** Firmware.txt lines as HTTPFirmwareService reads them: the plugs' and sensors' versions are raw / 100. */
    private static final String[] LINES = {"PLUG_NS", "PLUG_RNS", "LITE_A", "LITE_B", "CLIM", "LITE014_A", "LITE014_B",
            "LCSC_A", "LCSC_B", "LITE134_A", "LITE134_B", "PLUG", "MOTION_A", "MOTION_B", "DOOR_A", "DOOR_B",
            "BLR07_A", "BLR07_B", "BLR09_A", "BLR09_B", "BLR11_A", "BLR11_B", "WAT_A", "WAT_B", "LITE06_2A"};

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, and each serve
     * call writes into its own subfolder of it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** The server offers version major.minor for every line; returns the folder. */
    private File serve(int major, int minor) throws IOException {
        File folder = mFolder.newFolder();
        StringBuilder list = new StringBuilder();
        for (String line : LINES) {
            // Lines whose versions count in hundredths get raw = major*100 + minor and the others
            // major*10 + minor, so for 1.5 that is 105 (PLUG_FW0105.bin) or 15 (CLIM_FW0015.bin).
            boolean hundreds = line.startsWith("PLUG") || line.startsWith("MOTION") || line.startsWith("DOOR")
                    || line.startsWith("WAT");
            int raw = major * (hundreds ? 100 : 10) + minor;
            String name = String.format("%s_FW%04d.bin", line, raw);
            // Only lines ending in _B carry the BBBB image name, so a lite's B image can be told
            // apart from its A image.
            Files.write(new File(folder, name).toPath(), image(raw, line.endsWith("_B") ? "BBBB" : "AAAA"));
            list.append(name).append('\n');
        }
        Files.write(new File(folder, "Firmware.txt").toPath(), list.toString().getBytes("UTF-8"));
        LocalServers.firmware().setDirectory(folder);
        return folder;
    }

    /** An image: 4 bytes, then the header (raw version, length / 4, image name), then its body. */
    private static byte[] image(int raw, String name) {
        byte[] image = new byte[1024];
        // Bytes from 12 on are i*7 cut to a byte, so blocks at different offsets differ.
        for (int i = 12; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        // The raw version and the word count are stored low byte first: for raw 105 and 1024
        // bytes, bytes 4 to 7 are 105, 0, 0, 1.
        image[4] = (byte) raw;
        image[5] = (byte) (raw >> 8);
        image[6] = (byte) (image.length / 4);
        image[7] = (byte) (image.length / 4 >> 8);
        // The 4-byte image name fills bytes 8 to 11, encoded in the platform's default charset.
        System.arraycopy(name.getBytes(), 0, image, 8, 4);
        return image;
    }

    private static byte[] served(File folder, String prefix) throws IOException {
        // Returns the first file whose name starts with the prefix followed by _FW, so PLUG does
        // not pick PLUG_NS or PLUG_RNS; a prefix with no file throws an IOException naming it.
        for (File file : folder.listFiles()) {
            if (file.getName().startsWith(prefix + "_FW")) {
                return Files.readAllBytes(file.toPath());
            }
        }
        throw new IOException(prefix);
    }

    /** From the home screen: the device is switched on in pairing mode, added, and its screen opened. */
    private <T extends SimulatedDevice> T open(String kind, String name) {
        run("device " + kind + " " + name + " pairing", "tap Add device", "wait 3", "tap " + name, "wait 3");
        run("tap @id/device_icon", "wait 3");
        @SuppressWarnings("unchecked")
        T device = (T) SimulatedBle.find(name);
        return device;
    }

    /** The progress dialog of the named device shows (within 5 s). */
    private void updating(String name) {
        // The dialog text is polled through waitFor, one second of app time at a time for up to
        // five, before the progress bar is checked.
        waitFor(() -> host.screen().contains("Updating firmware of " + name), 5);
        assertShows(host.screen(), "[progress");
    }

    /** From the home screen: the device's settings. */
    private String settings(String menu) {
        return run("tap @id/device_icon", "wait 3", "menu @id/" + menu, "wait 3");
    }

    @Test
    public void j29PlugOffersTheNewerFirmwareAndUpdates() throws IOException {
        File folder = serve(1, 5);
        startLocal();
        SimPlug plug = open("plug", "Kitchen");
        // Version 1.5 served against the plug's 1.0 raises the update offer as soon as the screen
        // opens.
        assertShows(host.screen(), "A firmware update is available. Update the device now?");
        assertShows(run("tap Cancel", "menu @id/smart_plug_menu_settings", "wait 2"), "SmartPlugFirmwareFragment",
                "Firmware version: V1.0.0", "Update firmware");
        assertShows(run("tap Update firmware"), "Updating firmware of Kitchen", "[progress");

        waitFor(() -> "V1.5.0".equals(plug.getFirmwareRevision()), 20);
        assertArrayEquals(served(folder, "PLUG"), plug.getReceivedFirmware());
        // The app fetched only the list and the plug's own image, PLUG_FW0105 being raw 105.
        assertEquals(Arrays.asList("/Firmware.txt", "/PLUG_FW0105.bin"), LocalServers.firmware().getRequests());
        run("wait 3");
        // The most recent wake lock must no longer be held once the update has finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        String screen = settings("smart_plug_menu_settings");
        assertShows(screen, "Firmware version: V1.5.0");
        assertFalse(screen, screen.contains("Update firmware"));
    }

    @Test
    public void j30PlugLeftInItsUpdateImageIsUpdatedFromItsFirmwareScreen() throws IOException {
        serve(1, 5);
        startLocal();
        SimPlug plug = open("plug", "Kitchen");
        run("tap Cancel", "back", "wait 2");
        plug.switchOff();
        // The plug comes back in its update image, and after the restart a tap on it must go
        // straight to the firmware fragment with the offer.
        plug.setUpdateImage(true);
        SimulatedBle.switchOn("plug", "Kitchen", false);
        restart();

        assertShows(run("tap @id/device_icon", "wait 3"), "fragments: SmartPlugFirmwareFragment",
                "A firmware update is available. Update the device now?");
        run("tap OK");
        updating("Kitchen");
        // The update counts as done once the plug has left its update image and the dialog is
        // gone.
        waitFor(() -> !plug.isInUpdateImage() && !host.screen().contains("Updating firmware"), 20);
        assertEquals("V1.5.0", plug.getFirmwareRevision());
        // back on the home screen the plug is a plug again
        assertShows(run("back", "wait 2", "tap @id/device_icon", "wait 3"), "SmartPlugMainFragment", "Kitchen");
    }

    @Test
    public void noOfferWhileTheServerIsDownNorForAnImageNoNewer() throws IOException {
        // With the server stopped there must be neither an offer nor an Update firmware entry.
        LocalServers.firmware().stop();
        startLocal();
        SimPlug plug = open("plug", "Kitchen");
        String screen = run("menu @id/smart_plug_menu_settings", "wait 3");
        assertShows(screen, "SmartPlugFirmwareFragment", "Firmware version: V1.0.0");
        assertFalse(screen, screen.contains("A firmware update is available") || screen.contains("Update firmware"));

        // A served 1.0 is fetched but brings no offer because it is no newer than the plug; a
        // served 1.1 then does.
        serve(1, 0);
        LocalServers.firmware().start();
        screen = run("back", "wait 2", "tap @id/device_icon", "wait 3", "menu @id/smart_plug_menu_settings", "wait 3");
        assertTrue(LocalServers.firmware().getRequests().contains("/PLUG_FW0100.bin"));
        assertFalse(screen, screen.contains("A firmware update is available") || screen.contains("Update firmware"));

        serve(1, 1);
        assertShows(run("back", "wait 2", "tap @id/device_icon", "wait 3"), "A firmware update is available");
        assertEquals("V1.0.0", plug.getFirmwareRevision());
    }

    @Test
    public void safeModePlugSendsEachBlockTheDeviceAsksFor() throws IOException {
        File folder = serve(1, 5);
        startLocal();
        // Safe mode is switched on in the app settings before the plug is added, and the received
        // image must still equal the served one.
        run("menu Settings", "tap @id/settings_fragment_safe_mode_switch", "back", "wait 1");
        SimPlug plug = open("plug", "Kitchen");
        run("tap OK");
        waitFor(() -> "V1.5.0".equals(plug.getFirmwareRevision()), 20);
        assertArrayEquals(served(folder, "PLUG"), plug.getReceivedFirmware());
    }

    @Test
    public void liteRunningImageAGetsTheBImage() throws IOException {
        File folder = serve(1, 5);
        startLocal();
        SimLite lite = open("lite", "Lamp");
        assertShows(run("tap OK"), "SmartABFirmwareFragment");
        updating("Lamp");
        waitFor(() -> "V1.5.0".equals(lite.getFirmwareRevision()), 20);
        // A lite running image AAAA must switch to BBBB and receive exactly the BLR07_B file.
        assertEquals("BBBB", lite.getImage());
        assertArrayEquals(served(folder, "BLR07_B"), lite.getReceivedFirmware());
    }

    @Test
    public void secondEditionLiteTakesTheImageInPackets() throws IOException {
        File folder = serve(1, 5);
        startLocal();
        SimLite lite = open("lite2", "Lamp");
        assertShows(host.screen(), "A firmware update is available");
        assertShows(run("tap OK"), "SmartSecondEditionFirmwareFragment");
        updating("Lamp");
        waitFor(() -> "V1.5.0".equals(lite.getFirmwareRevision()), 20);
        assertArrayEquals(served(folder, "LITE06_2A"), lite.getSecondUpdateBytes());
        run("wait 3");
        assertShows(settings("smart_lite_menu_settings"), "Firmware version: V1.5.0");
    }

    @Test
    public void climRebootsIntoItsImageModeThenIsUpdatedFromTheHomeScreen() throws IOException {
        File folder = serve(1, 5);
        startLocal();
        SimClim clim = open("clim", "Hall");
        run("tap OK");
        // After OK the clim first reboots into image mode, and only then does the progress dialog
        // open over the home screen.
        waitFor(clim::isInImageMode, 5);
        updating("Hall");
        assertShows(host.screen(), "fragments: HomeFragment");
        // the user stops the update; a tap on the clim that waits for its image goes on with it
        assertFalse(run("back", "wait 1").contains("Updating firmware"));
        assertTrue(clim.isInImageMode());
        // A tap on the clim while it is still in image mode reopens the progress dialog and
        // finishes the update.
        run("tap @id/device_icon");
        updating("Hall");
        waitFor(() -> !clim.isInImageMode(), 20);
        assertEquals("V1.5.0", clim.getFirmwareRevision());
        assertArrayEquals(served(folder, "CLIM"), clim.getReceivedFirmware());
        run("wait 3");
        assertShows(settings("smart_clim_menu_settings"), "Firmware version: V1.5.0");
    }
}
