/*
 * Stands in for the Bluetooth LE surroundings of the phone: its adapter (switched on) and the
 * real smart-home devices near it, each a SimulatedDevice. The host action
 * "device KIND NAME [SETTING...]" switches one on (again) and changes its surroundings; KIND is
 * plug, lite, lite2, clim, wat, door or motion; a SETTING is pairing, image (a plug left in its
 * update image), open, closed (door), motion, still (motion sensor, plug), temperature=C,
 * humidity=%, battery=%, load=W (wat), clock=S (seconds the device's clock is ahead, negative:
 * behind), firmware=MAJOR.MINOR or signal=dBm. A device keeps the same made-up address for the
 * same kind and name. The action "bluetooth on|off" is the user switching the phone's Bluetooth.
 */
package host.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.start.Host;

public final class SimulatedBle {
    private static final Map<String, SimulatedDevice> sDevices = new LinkedHashMap<String, SimulatedDevice>();
    private static final List<String> FLAGS = Arrays.asList("pairing", "image", "open", "closed", "motion", "still");
    private static Host sHost;

    private SimulatedBle() {
    }

    /** Adapter on, no device near yet, and the host action "device". */
    public static void install(Host host) {
        reset();
        sHost = host;
        host.registerAction("device", new Host.Action() {
            @Override
            public void run(Host h, String[] args) throws Exception {
                if (args.length < 2) {
                    throw new Host.CannotDo("usage: device KIND NAME [SETTING...]");
                }
                // the name runs up to the first setting
                int end = 2;
                while (end < args.length && !FLAGS.contains(args[end]) && !args[end].contains("=")) {
                    end++;
                }
                List<String> settings = new ArrayList<String>(Arrays.asList(args).subList(end, args.length));
                boolean pairing = settings.remove("pairing");
                String kind = args[0];
                String name = String.join(" ", Arrays.asList(args).subList(1, end));
                try {
                    SimulatedDevice device = switchOn(kind, name, pairing);
                    for (String setting : settings) {
                        set(device, setting);
                    }
                    h.note(String.format("device %s %s is on [%s]%s%s", kind, name, device.getAddress(),
                            device.isPairing() ? " in pairing mode" : "", settings.isEmpty() ? "" : ": " + String.join(" ", settings)));
                } catch (IllegalArgumentException e) {
                    throw new Host.CannotDo(e.getMessage());
                }
            }
        });
        host.registerAction("bluetooth", new Host.Action() {
            @Override
            public void run(Host h, String[] args) throws Exception {
                if (args.length != 1 || !(args[0].equals("on") || args[0].equals("off"))) {
                    throw new Host.CannotDo("usage: bluetooth on|off");
                }
                setBluetooth(args[0].equals("on"));
                h.note("the phone's Bluetooth is " + args[0]);
                h.idle(300);
            }
        });
    }

    /** One SETTING of the action "device" (see above); one the device has not is refused. */
    private static void set(SimulatedDevice device, String setting) {
        String key = setting.split("=", 2)[0];
        String value = setting.substring(key.length()).replaceFirst("=", "");
        boolean plug = device instanceof SimPlug;
        boolean clim = device instanceof SimClim;
        boolean sensor = device instanceof SimSensor;
        boolean door = sensor && ((SimSensor) device).isDoor();
        if (key.equals("image") && plug) {
            ((SimPlug) device).setUpdateImage(true);
            device.reboot();
        } else if ((key.equals("open") || key.equals("closed")) && door) {
            ((SimSensor) device).setActive(key.equals("open"));
        } else if ((key.equals("motion") || key.equals("still")) && sensor && !door) {
            ((SimSensor) device).setActive(key.equals("motion"));
        } else if ((key.equals("motion") || key.equals("still")) && plug) {
            ((SimPlug) device).setMotion(key.equals("motion"));
        } else if (key.equals("temperature") && plug) {
            ((SimPlug) device).setTemperature(Float.parseFloat(value));
        } else if (key.equals("temperature") && clim) {
            ((SimClim) device).setTemperature(Float.parseFloat(value));
        } else if (key.equals("humidity") && plug) {
            ((SimPlug) device).setHumidity(Integer.parseInt(value));
        } else if (key.equals("humidity") && clim) {
            ((SimClim) device).setHumidity(Integer.parseInt(value));
        } else if (key.equals("battery") && sensor) {
            ((SimSensor) device).setBattery(Integer.parseInt(value));
        } else if (key.equals("battery") && clim) {
            ((SimClim) device).setBattery(Integer.parseInt(value));
        } else if (key.equals("load") && device instanceof SimWat) {
            ((SimWat) device).setLoad(Float.parseFloat(value));
        } else if (key.equals("clock")) {
            device.setClockSkew(Long.parseLong(value) * 1000);
        } else if (key.equals("firmware")) {
            String[] version = value.split("\\.");
            device.setFirmwareVersion(Integer.parseInt(version[0]), Integer.parseInt(version[1]));
            device.reboot();
        } else if (key.equals("signal")) {
            device.setRssi(Integer.parseInt(value));
        } else {
            throw new IllegalArgumentException("a " + device.getKind() + " has no setting " + setting);
        }
    }

    /** A line printed with the next screen. */
    static void note(String line) {
        if (sHost != null) {
            sHost.note(line);
        }
    }

    /**
     * The user switches the phone's Bluetooth on or off (action "bluetooth on|off"): the adapter
     * changes state and broadcasts it, as Android does; switched off, every GATT link drops.
     */
    public static void setBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == on) {
            return;
        }
        if (!on) {
            for (SimulatedDevice device : sDevices.values()) {
                device.reboot();
            }
        }
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setEnabled(on);
        stateBroadcast(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF,
                on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON);
        stateBroadcast(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF,
                on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
    }

    private static void stateBroadcast(int state, int previous) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Switches every device off and forgets them; the adapter is on. */
    public static void reset() {
        for (SimulatedDevice device : sDevices.values()) {
            device.switchOff();
        }
        sDevices.clear();
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
    }

    /**
     * A device of the kind and name switched on near the phone (the same one again if it is
     * there already; pairing puts it in pairing mode).
     */
    public static SimulatedDevice switchOn(String kind, String name, boolean pairing) {
        String key = kind + "/" + name;
        SimulatedDevice device = sDevices.get(key);
        if (device == null) {
            device = create(kind, name, address(key));
            sDevices.put(key, device);
        }
        device.switchOn(pairing);
        return device;
    }

    /** The device of that name, or null. */
    public static SimulatedDevice find(String name) {
        for (SimulatedDevice device : sDevices.values()) {
            if (device.getName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    public static List<SimulatedDevice> getDevices() {
        return new ArrayList<SimulatedDevice>(sDevices.values());
    }

    private static SimulatedDevice create(String kind, String name, String address) {
        switch (kind) {
            case "plug":
                return new SimPlug(name, address);
            case "wat":
                return new SimWat(name, address);
            case "lite":
                return new SimLite(name, address, false);
            case "lite2":
                return new SimLite(name, address, true);
            case "clim":
                return new SimClim(name, address);
            case "door":
                return new SimSensor(name, address, true);
            case "motion":
                return new SimSensor(name, address, false);
            default:
                throw new IllegalArgumentException("unknown device kind " + kind
                        + " (plug, lite, lite2, clim, wat, door, motion)");
        }
    }

    private static String address(String key) {
        int hash = key.hashCode();
        return String.format("C0:5A:%02X:%02X:%02X:%02X", hash >>> 24, hash >> 16 & 0xFF, hash >> 8 & 0xFF, hash & 0xFF);
    }
}
