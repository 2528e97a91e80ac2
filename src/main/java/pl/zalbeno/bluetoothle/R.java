package pl.zalbeno.bluetoothle;

public final class R {
}
