package cc.dormerex.lib_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cc.dormerex.lib_app.haptics.arguments.HapticsImpactType;
import cc.dormerex.lib_app.haptics.arguments.HapticsNotificationType;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

/**
 * Bright, Clipboard and Haptics through MainActivity and page calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class DevicePluginsTest {

    @Before
    public void reset() {
        ScriptRecorder.SCRIPTS.clear();
    }

    @Test
    public void brightnessIsSetOnTheWindowAndReadBack() throws Exception {
        MainActivity main = StartTest.startMain(null);
        assertEquals(-1, Page.call(main, "Bright", "getBrightness", "{}").getJSONObject("data").getDouble("brightness"), 0);
        assertTrue(Page.call(main, "Bright", "setBrightness", "{\"brightness\":0.3}").getBoolean("success"));
        assertEquals(0.3f, main.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(0.3, Page.call(main, "Bright", "getBrightness", "{}").getJSONObject("data").getDouble("brightness"), 0);

        // -1 gives the window back to the system brightness.
        assertTrue(Page.call(main, "Bright", "setBrightness", "{\"brightness\":-1}").getBoolean("success"));
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void brightnessOutOfRangeOrMissingIsRefused() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject over = Page.call(main, "Bright", "setBrightness", "{\"brightness\":1.5}");
        assertFalse(over.getBoolean("success"));
        assertEquals("请传入正确的亮度", over.getString("message"));
        assertFalse(Page.call(main, "Bright", "setBrightness", "{\"brightness\":\"1\"}").getBoolean("success"));
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void clipboardWriteThenRead() throws Exception {
        MainActivity main = StartTest.startMain(null);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        JSONObject empty = Page.call(main, "Clipboard", "read", "{}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("剪贴板为空", empty.getString("message"));

        assertTrue(Page.call(main, "Clipboard", "write", "{\"string\":\"货号 A-102\"}").getBoolean("success"));
        assertEquals("货号 A-102", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject read = Page.call(main, "Clipboard", "read", "{}").getJSONObject("data");
        assertEquals("货号 A-102", read.getString("value"));
        assertEquals("text/plain", read.getString("type"));

        JSONObject nothing = Page.call(main, "Clipboard", "write", "{}");
        assertFalse(nothing.getBoolean("success"));
        assertEquals("货号 A-102", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void eachVibrationTypePlaysItsPattern() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        for (HapticsImpactType type : HapticsImpactType.values()) {
            assertTrue(Page.call(main, "Haptics", "impact", "{\"style\":\"" + type + "\"}").getBoolean("success"));
            assertArrayEquals(type.getTimings(), shadowOf(vibrator).getPattern());
        }
        for (HapticsNotificationType type : HapticsNotificationType.values()) {
            assertTrue(Page.call(main, "Haptics", "notification", "{\"type\":\"" + type + "\"}").getBoolean("success"));
            assertArrayEquals(type.getTimings(), shadowOf(vibrator).getPattern());
        }
        assertTrue(Page.call(main, "Haptics", "vibrate", "{\"duration\":120}").getBoolean("success"));
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hapticsDefaultsAndUnknownStyle() throws Exception {
        MainActivity main = StartTest.startMain(null);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        Page.call(main, "Haptics", "impact", "{}");
        assertArrayEquals(HapticsImpactType.HEAVY.getTimings(), shadowOf(vibrator).getPattern());
        Page.call(main, "Haptics", "notification", "{}");
        assertArrayEquals(HapticsNotificationType.SUCCESS.getTimings(), shadowOf(vibrator).getPattern());
        Page.call(main, "Haptics", "vibrate", "{}");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        JSONObject unknown = Page.call(main, "Haptics", "impact", "{\"style\":\"heavy\"}");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("不支持的振动类型", unknown.getString("message"));
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
