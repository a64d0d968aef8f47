/*
 * Stand-in for the Nokia UI API's DeviceControl, a device API that no served jar holds. It has only
 * the member the game calls; a desktop host has no backlight, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
