/*
 * Lets another component ask the discovery screen to start a fresh scan round.
 */
package com.lorriro.smartpad.fragments;

public interface OnReStartDiscoverListener {

    public void restartDiscover();
}
