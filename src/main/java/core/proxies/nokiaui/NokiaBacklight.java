/*
 * Flashes the device backlight for 100 ms each time update runs.
 */
package core.proxies.nokiaui;

import com.nokia.mid.ui.DeviceControl;

import unnamed.Updatable;

public class NokiaBacklight extends Updatable {
    public final void update() {
        DeviceControl.flashLights(100L);
    }
}
