/*
 * Bridges Android input-device reporting to the web side as a "Hid" plugin. load creates an
 * InputDeviceMonitor that registers mInputDeviceListener, so add, change and remove callbacks
 * become plugin events, and handleOnDestroy unregisters it. getDeviceList takes a snapshot of
 * current devices through the same monitor. Each device, whether listed or sent in an event, is
 * described by getInputDeviceHashMap.
 */
package cc.dormerex.lib_app.hid;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.TypedJsonArray;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

import java.util.ArrayList;

import org.json.JSONArray;

@Keep
@CapacitorPlugin(name = "Hid")
public class HidCapPlugin extends Plugin {

    static String ON_INPUT_DEVICE_ADDED = "onInputDeviceAdded";
    static String ON_INPUT_DEVICE_CHANGED = "onInputDeviceChanged";
    static String ON_INPUT_DEVICE_REMOVED = "onInputDeviceRemoved";

    /**
     * Set in load and used by getDeviceList and handleOnDestroy, so both rely on load having run
     * first.
     */
    private InputDeviceMonitor inputHid;

    @PluginMethod
    @Keep
    public void getDeviceList(PluginCall call) {
        JsonParams data = new JsonParams();
        JSONArray array = new TypedJsonArray();

        ArrayList<InputDevice> inputDevices = this.inputHid.getInputDevices();
        for (InputDevice inputDevice : inputDevices) {
            // InputDevice.getDevice returns null for an id that is no longer present, so such
            // entries are skipped.
            if (inputDevice != null) {
                array.put(getInputDeviceHashMap(inputDevice.getId(), inputDevice));
            }
        }

        data.put("devices", array);
        call.successWithData(data);
    }

    /**
     * The id is always included; the other fields are added only for a non-null device, so a
     * removed or vanished device is reported as just its id.
     */
    public JsonParams getInputDeviceHashMap(int id, InputDevice inputDevice) {
        JsonParams hashMap = new JsonParams();
        hashMap.put("id", id);

        if (inputDevice != null) {
            hashMap.putString("name", inputDevice.getName());
            hashMap.putString("descriptor", inputDevice.getDescriptor());
            hashMap.put("sources", inputDevice.getSources());
            hashMap.put("keyboardType", inputDevice.getKeyboardType());
            hashMap.put("vendorId", inputDevice.getVendorId());
            hashMap.put("productId", inputDevice.getProductId());
        }
        return hashMap;
    }

    private final InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {

        @Override
        public void onInputDeviceAdded(int deviceId) {
            // The device may already be gone, in which case getDevice returns null and the event
            // carries only the id.
            InputDevice device = InputDevice.getDevice(deviceId);
            notifyListeners(ON_INPUT_DEVICE_ADDED, getInputDeviceHashMap(deviceId, device), false);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            InputDevice device = InputDevice.getDevice(deviceId);
            notifyListeners(ON_INPUT_DEVICE_CHANGED, getInputDeviceHashMap(deviceId, device), false);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // The device no longer exists, so only its id is sent.
            notifyListeners(ON_INPUT_DEVICE_REMOVED, getInputDeviceHashMap(deviceId, null), false);
        }
    };


    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        this.inputHid.stop();
    }

    @Override
    public void load() {
        super.load();
        this.inputHid = new InputDeviceMonitor(getContext(), mInputDeviceListener);
    }
}
