// Stand-in for the Nokia UI API (com.nokia.mid.ui): a device call that does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void flashLights(long duration) {
    }
}
