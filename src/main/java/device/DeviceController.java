package device;

import java.util.HashMap;

import scale.ScaleType;
import scale.WeightRecord;

import z8.c_2;

/**
 * A scale as one activity drives it. This base is the scale that isn't there (ZQEB from Android
 * 12 on): never connected, no reading, an empty pick.
 */
public class DeviceController {
    public final ActivityHelper host;

    public DeviceController(ActivityHelper host) {
        this.host = host;
    }

    public c_2 connect(DeviceInfo device) {
        return c_2.C(false);
    }

    /**
     * Ends the link (onDestroy) and answers whether it is down.
     */
    public c_2 disconnect() {
        onDestroy();
        return c_2.C(!isConnected());
    }

    public c_2 reconnect() {
        return c_2.C(isConnected());
    }

    public boolean isConnected() {
        return false;
    }

    public WeightRecord getState() {
        return new WeightRecord(ScaleType.UNKNOWN);
    }

    public void onMessage(String message) {
    }

    public c_2 getDevicesFor(DeviceInfo device) {
        return getDevices();
    }

    public c_2 getDevices() {
        return c_2.C(new HashMap<>());
    }

    public String formatStatus(Boolean autoConnect) {
        return "";
    }

    /**
     * Detaches this controller from its scale's messages.
     */
    public void onCreate() {
    }

    /**
     * Ends the link to the scale.
     */
    public void onDestroy() {
    }
}
