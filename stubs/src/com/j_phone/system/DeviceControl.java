/*
 * Stand-in for the handset vendor's device control API, which cannot be had off the handset.
 * It keeps the states the game sets and reports no key held: key presses reach the game
 * through the MIDP Canvas events instead.
 */
package com.j_phone.system;

public class DeviceControl {
    private static final DeviceControl instance = new DeviceControl();
    private final boolean[] active = new boolean[8];

    public static DeviceControl getDefaultDeviceControl() {
        return instance;
    }

    /** Switches a device (the game uses 4 for the backlight/vibration and 5 for keep-alive). */
    public boolean setDeviceActive(int device, boolean on) {
        active[device] = on;
        return true;
    }

    /** State of a device; for 3, the mask of keys held, which is empty here. */
    public int getDeviceState(int device) {
        return device == 3 ? 0 : (active[device] ? 1 : 0);
    }
}
