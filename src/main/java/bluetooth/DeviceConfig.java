/*
 * Holds a device address paired with a WeightRecord for the connection, which defaults to a
 * Bluetooth-type record when only the address is given.
 */
package bluetooth;

import scale.ScaleType;
import scale.WeightRecord;

public class DeviceConfig {
    public WeightRecord connectionType = new WeightRecord(ScaleType.BLUETOOTH);
    public String address;

    public DeviceConfig(String address) {
        this.address = address;
    }

    public DeviceConfig(WeightRecord connectionType,String address) {
        this.connectionType = connectionType;
        this.address = address;
    }
}
