/*
 * Tests that a picked photo becomes a device's or a group's icon, shows on the home row and the
 * settings screen, survives a restart and can be reset. photo writes a one-colour PNG that the
 * image pick is fed with. iconColour reads the centre pixel of the shown ImageView and snaps each
 * channel, so small drift from the JPEG crop still compares equal. Native graphics mode gives the
 * bitmaps real pixels for getPixel to read.
 */
package com.lorriro.smartpad.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorriro.smartpad.devices.DeviceTest;
import com.lorriro.smartpad.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** J14: a device's or a group's icon from the gallery or the camera, and its reset. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTest extends DeviceTest {

    @Test
    public void aDeviceIconFromTheGalleryIsShownKeptAndReset() throws Exception {
        String photo = photo(Color.RED);
        startLocal();
        add("plug", "Kitchen");
        // The standard icon's colour is kept to compare against after the reset, and it must
        // differ from the photo's red for the change to be visible.
        int standard = iconColour(R.id.device_icon);
        assertNotEquals(Color.RED, standard);
        run("tap @id/device_icon", "wait 3", "menu @id/smart_plug_menu_settings",
                "longtap @id/smart_device_settings_fragment_device_icon", "menu Gallery", "pick-image " + photo, "tap Save");
        assertEquals(Color.RED, iconColour(R.id.device_icon));

        restart();
        assertEquals(Color.RED, iconColour(R.id.device_icon));
        run("tap @id/device_icon", "wait 3", "menu @id/smart_plug_menu_settings");
        assertShows(run("longtap @id/smart_device_settings_fragment_device_icon"), "action mode: Gallery | Take photo | Reset icon");
        run("menu Reset icon");
        // The reset shows at once on the settings screen, and after back it shows on the home row
        // too.
        assertEquals(standard, iconColour(R.id.smart_device_settings_fragment_device_icon));
        run("back");
        assertEquals(standard, iconColour(R.id.device_icon));
    }

    @Test
    public void aGroupIconFromTheCamera() throws Exception {
        String photo = photo(Color.BLUE);
        startLocal();
        add("lite", "Lamp");
        // Creating a group from the lamp's settings makes the home list show a group row with its
        // own group_icon.
        run("tap @id/device_icon", "wait 3", "menu @id/smart_lite_menu_settings", "tap Create group",
                "tap @id/local_pool_fragment_button", "wait 1");
        assertNotEquals(Color.BLUE, iconColour(R.id.group_icon));
        run("tap @id/group_icon", "wait 3", "menu @id/smart_lite_group_menu_settings",
                "longtap @id/smart_device_group_settings_fragment_group_icon", "menu Take photo", "pick-image " + photo, "tap Save");
        assertEquals(Color.BLUE, iconColour(R.id.group_icon));
        restart();
        assertEquals(Color.BLUE, iconColour(R.id.group_icon));
    }

    /** A one-colour photo in a file, as the camera or gallery app would hand it over. */
    private static String photo(int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("photo", ".png");
        // The temporary file is removed when the test JVM ends.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The colour in the middle of the icon shown, rounded to a pure colour (the crop is a JPEG). */
    private int iconColour(int id) {
        ImageView icon = (ImageView) host.getActivity().findViewById(id);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Integer division by 128 maps 0–127 to 0 and 128–255 to 1, then times 255: a pixel of
        // 250, 10, 5 becomes 255, 0, 0, which equals Color.RED.
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }
}
