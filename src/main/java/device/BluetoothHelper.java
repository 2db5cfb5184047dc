/*
 * Passes through the id from DeviceIdProvider, which is empty until a source is set.
 */
package device;

import deviceid.DeviceIdProvider;

public class BluetoothHelper {

    public static String getDeviceId() {
        return DeviceIdProvider.getDeviceId();
    }
}
