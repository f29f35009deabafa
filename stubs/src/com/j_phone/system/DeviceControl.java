/*
 * Stand-in for the handset vendor's device control API, which cannot be had off the handset.
 * Switching vibration or keep-alive does nothing here. The key state is the keys held on the
 * host's keyboard, as the handset's mask: bit n is the game's key id n (digits 0-9, * 10, # 11,
 * up 12, left 13, right 14, down 15, fire 16, soft keys 17 and 18).
 */
package com.j_phone.system;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

public class DeviceControl {
    private static final DeviceControl instance = new DeviceControl();
    private volatile int keysHeld;

    private DeviceControl() {
        try {
            // An anonymous class, not a lambda: MicroEmulator's class rewriting reads no invokedynamic.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                public boolean dispatchKeyEvent(KeyEvent e) {
                    int id = keyId(e.getKeyCode());
                    if (id >= 0 && e.getID() == KeyEvent.KEY_PRESSED) {
                        keysHeld |= 1 << id;
                    } else if (id >= 0 && e.getID() == KeyEvent.KEY_RELEASED) {
                        keysHeld &= ~(1 << id);
                    }
                    return false;
                }
            });
        } catch (Throwable noKeyboard) {
            // Without a keyboard (headless), no key is ever held.
        }
    }

    private static int keyId(int code) {
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            return code - KeyEvent.VK_0;
        }
        switch (code) {
            case KeyEvent.VK_MULTIPLY: return 10;
            case KeyEvent.VK_NUMBER_SIGN: return 11;
            case KeyEvent.VK_UP: return 12;
            case KeyEvent.VK_LEFT: return 13;
            case KeyEvent.VK_RIGHT: return 14;
            case KeyEvent.VK_DOWN: return 15;
            case KeyEvent.VK_ENTER: return 16;
            case KeyEvent.VK_F1: return 17;
            case KeyEvent.VK_F2: return 18;
            default: return -1;
        }
    }

    public static DeviceControl getDefaultDeviceControl() {
        return instance;
    }

    /** Switches a device (the game uses 4 for vibration and 5 for keep-alive). */
    public void setDeviceActive(int device, boolean on) {
    }

    /** State of a device; the game asks only for 3, the mask of keys held. */
    public int getDeviceState(int device) {
        return keysHeld;
    }
}
