/*
 * Lets an owner register, fetch and drop its ConnectionAction.
 */
package com.lorriro.smartpad.connectionaction;

public interface OnRegisterActionListener {
    void onRegisterAction(ConnectionAction action);
    ConnectionAction getRegisterAction();
    void unRegisterAction();
}
