/*
 * Wraps the system InputManager: the constructor registers the given listener, stop unregisters
 * it, and getInputDevices returns the devices for the ids present at call time.
 */
package cc.dormerex.lib_app.hid;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;

public class InputDeviceMonitor {

    public final InputManager.InputDeviceListener listener;

    public final InputManager inputManager;

    public InputDeviceMonitor(
        Context context,
        InputManager.InputDeviceListener listener
    ) {
        this.listener = listener;
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

        // A null handler delivers callbacks on the looper of the thread running this constructor.
        inputManager.registerInputDeviceListener(listener, null);
    }

    public void stop() {
        inputManager.unregisterInputDeviceListener(listener);
    }

    public ArrayList getInputDevices() {
        int[] ids = inputManager.getInputDeviceIds();

        ArrayList devices = new ArrayList<>();
        // Ids that vanish before lookup map to null entries, which callers must tolerate.
        Arrays.stream(ids)
            .mapToObj(InputDevice::getDevice)
            .forEach(devices::add);
        return devices;
    }
}
