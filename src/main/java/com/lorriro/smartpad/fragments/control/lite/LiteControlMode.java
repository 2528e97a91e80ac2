/*
 * Declares manual-mode switching, adding, listing and removing timers by id, and on/off toggling.
 */
package com.lorriro.smartpad.fragments.control.lite;

public interface LiteControlMode {
    public void setManual(boolean value);
    public void addTimer(Object timer);
    public Object getTimers();
    public void removeTimer(int id);
    public void turnOnOff();
}
