/*
 * Subclasses override these calls for a real scale; this base answers every query with the
 * disconnected state. connect and reconnect emit false, disconnect emits true after onDestroy, and
 * getState returns a record of ScaleType.UNKNOWN.
 */
package device;

import java.util.HashMap;

import scale.ScaleType;
import scale.WeightRecord;

import io.reactivex.rxjava3.core.Observable;

/**
 * A scale as one activity drives it. This base is the scale that isn't there (ZQEB from Android
 * 12 on): never connected, no reading, an empty pick.
 */
public class DeviceController {
    public final ActivityHelper host;

    public DeviceController(ActivityHelper host) {
        this.host = host;
    }

    public Observable<Boolean> connect(DeviceInfo device) {
        return Observable.just(false);
    }

    /**
     * Ends the link (onDestroy) and answers whether it is down.
     */
    public Observable<Boolean> disconnect() {
        onDestroy();
        // Evaluated after onDestroy, so a subclass reports the state its own teardown leaves.
        return Observable.just(!isConnected());
    }

    public Observable<Boolean> reconnect() {
        return Observable.just(isConnected());
    }

    public boolean isConnected() {
        return false;
    }

    public WeightRecord getState() {
        return new WeightRecord(ScaleType.UNKNOWN);
    }

    public void onMessage(String message) {
    }

    public Observable<HashMap> getDevicesFor(DeviceInfo device) {
        // Ignores the device and defers to getDevices, so a subclass that overrides only
        // getDevices changes both calls.
        return getDevices();
    }

    public Observable<HashMap> getDevices() {
        return Observable.just(new HashMap<>());
    }

    public String formatStatus(Boolean autoConnect) {
        return "";
    }

    /**
     * Detaches this controller from its scale's messages.
     */
    public void detach() {
    }

    /**
     * Ends the link to the scale.
     */
    public void onDestroy() {
    }
}
