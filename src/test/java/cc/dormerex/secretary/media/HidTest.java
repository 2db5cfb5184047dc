/*
 * Tests the "Hid" plugin, which lists input devices and sends events when devices are added or
 * removed. Devices are made with ShadowInputDevice and given their ids through reflection.
 * devicesNow plays a device change inside the framework's InputManagerGlobal, so the framework's
 * own listener dispatch runs. The page's listeners are then read through Page.answer, just as
 * DownloadTest reads download events.
 */
package cc.dormerex.secretary.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class HidTest {
    public InputManager inputManager;

    @Before
    public void setUp() {
        ScriptRecorder.SCRIPTS.clear();
        inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
    }

    /**
     * The id is written straight into the mId field; vendor and product ids are set through the
     * shadow.
     */
    public static InputDevice device(int id, String name, int vendorId, int productId) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        ReflectionHelpers.setField(device, "mId", id);
        ShadowInputDevice shadow = shadowOf(device);
        shadow.setVendorId(vendorId);
        shadow.setProductId(productId);
        return device;
    }

    /**
     * What the input service tells the framework when devices come and go: the ids (with their
     * generations) now present. The framework then calls the registered listeners.
     */
    public static void devicesNow(InputDevice... present) {
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                HidTest.class.getClassLoader(), "android.hardware.input.InputManagerGlobal"), "getInstance");
        // The array holds an id and a generation per device, e.g. scanner then keyboard gives [7,
        // gen, 9, gen].
        int[] ids = new int[present.length * 2];
        for (int i = 0; i < present.length; i++) {
            ids[i * 2] = present[i].getId();
            ids[i * 2 + 1] = present[i].getGeneration();
        }
        ReflectionHelpers.callInstanceMethod(global, "onInputDevicesChanged", ReflectionHelpers.ClassParameter.from(int[].class, ids));
        // The framework's id-to-device cache is filled with these exact objects, so lookups by id
        // return the names and vendor ids set here.
        SparseArray<InputDevice> known = ReflectionHelpers.getField(global, "mInputDevices");
        for (InputDevice device : present) {
            known.put(device.getId(), device);
        }
        // Listener callbacks are posted to the main looper, so it is idled before the test reads
        // the events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsInputDevicesAndSendsAddedAndRemoved() throws Exception {
        InputDevice scanner = device(7, "Scanner", 0x05e0, 0x1200);
        // The scanner is added before the activity starts, so it is present in the first list.
        shadowOf(inputManager).addInputDevice(scanner);
        MainActivity main = StartTest.startMain(null);
        JSONArray devices = Page.call(main, "Hid", "getDeviceList", "{}").getJSONObject("data").getJSONArray("devices");
        // Other devices may be listed as well, so the scanner is picked out by id 7.
        JSONObject listed = null;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getInt("id") == 7) listed = devices.getJSONObject(i);
        }
        assertEquals("Scanner", listed.getString("name"));
        assertEquals(0x05e0, listed.getInt("vendorId"));
        assertEquals(0x1200, listed.getInt("productId"));

        String added = Page.send(main, "Hid", "addListener", "{\"eventName\":\"onInputDeviceAdded\"}");
        String removed = Page.send(main, "Hid", "addListener", "{\"eventName\":\"onInputDeviceRemoved\"}");
        // Calls run in order on the plugin thread: the listeners are in once this one answers.
        Page.call(main, "Hid", "getDeviceList", "{}");
        InputDevice keyboard = device(9, "Keyboard", 0x046d, 0xc31c);
        devicesNow(scanner, keyboard);
        JSONObject addedEvent = Page.answer(added).getJSONObject("data");
        assertEquals(9, addedEvent.getInt("id"));
        assertEquals("Keyboard", addedEvent.getString("name"));

        // Leaving the keyboard out of the present set is what signals its removal.
        devicesNow(scanner);
        JSONObject removedEvent = Page.answer(removed).getJSONObject("data");
        assertEquals(9, removedEvent.getInt("id"));
        // The removal event carries the id only; no name is expected for a device that is gone.
        assertFalse(removedEvent.has("name"));
    }
}
