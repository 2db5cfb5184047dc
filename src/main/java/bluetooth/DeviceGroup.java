/*
 * Keeps a named, mutable list of devices that can be searched with isSameDevice and sorted so
 * named known models come first.
 */
package bluetooth;

import android.text.TextUtils;

import device.DeviceInfo;

import java.util.ArrayList;

public class DeviceGroup {
    public final ArrayList<DeviceInfo> devices = new ArrayList<>();
    public final String name;

    public DeviceGroup(String name) {
        this.name = name;
    }

    /**
     * Copies the given devices into this group's own list, so later changes to the argument list
     * do not show here.
     */
    public DeviceGroup(String name, ArrayList<DeviceInfo> devices) {
        this.name = name;
        this.devices.addAll(devices);
    }

    public void addDevice(DeviceInfo device) {
        devices.add(device);
    }

    public void clearDevices() {
        devices.clear();
    }

    public boolean containsDevice(DeviceInfo device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSameDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device with no name gives 0, a named known model gives 2, and any other named device gives
     * 1.
     */
    public final int getPriority(DeviceInfo device) {
        if (TextUtils.isEmpty(device.getName())) {
            return 0;
        }
        return device.isKnownModel() ? 2 : 1;
    }

    public final int compareDevices(DeviceInfo device1, DeviceInfo device2) {
        // The arguments are swapped to sort in descending order: a device of priority 2 sorts
        // ahead of one with 1.
        return Integer.compare(getPriority(device2), getPriority(device1));
    }

    /**
     * Returns the live list, so changes made by callers alter the group.
     */
    public ArrayList<DeviceInfo> getDevices() {
        return devices;
    }

    public String getName() {
        return name;
    }

    public void sortDevices() {
        devices.sort((d1, d2) -> compareDevices(d1, d2));
    }
}
