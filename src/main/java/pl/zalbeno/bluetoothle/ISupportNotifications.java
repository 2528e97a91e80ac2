/*
 * A named value whose notifications can be switched on, optionally with a delay, or off.
 */
package pl.zalbeno.bluetoothle;

public interface ISupportNotifications {
    String getName();
    void enableNotification();
    void enableNotification(int delay);
    void disableNotification();
}
