/*
 * Checks the printer bridge for print type 3 on a device whose build brand is set to SUNMI. When
 * the print service is registered for binding, a print call's text reaches the service's paper
 * buffer and the connection reads as connected. When it is not, both connect and print answer
 * false. setUp empties the recorded scripts and the static paper buffer before each test so that
 * neither carries over from an earlier test.
 */
package cc.dormerex.secretary.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import woyou.aidlservice.jiuiv5.WoyouService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class SunmiPrinterTest {

    @Before
    public void setUp() {
        ScriptRecorder.SCRIPTS.clear();
        MainActivity.baseUrl = "https://www.company.example";
        WoyouService.PAPER.reset();
        // Set in setUp, before startMain runs in any test, so the app sees this brand from its
        // first read.
        ShadowBuild.setBrand("SUNMI");
    }

    /** Sunmi's print service on the terminal, reached by the driver's bind intent. */
    public static void installPrintService() {
        // Registers the binder from a newly created WoyouService for the intent built here, so a
        // bind with that intent gets this binder. The printed bytes still land in the static PAPER
        // buffer, which every instance shares.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage("").setAction(""), new ComponentName("sunmi", "WoyouService"),
                Robolectric.buildService(WoyouService.class).create().get().onBind(new Intent()));
    }

    static String job(String text, int command) throws Exception {
        // Builds the print call's JSON argument. Type 3 matches the type the status call passes
        // below, and content carries the raw text to print.
        return new JSONObject().put("type", 3).put("content", text).put("command", command).toString();
    }

    @Test
    public void printHandsTheContentToTheSunmiService() throws Exception {
        installPrintService();
        MainActivity main = StartTest.startMain(null);
        // Any command prints as SUNMI: the content's own bytes.
        JSONObject print = Page.call(main, "Printer", "print", job("收银小票\n合计 12.50\n", 0));
        assertTrue(print.getJSONObject("data").getBoolean("value"));
        // getBytes() uses the JVM default charset, so this holds when the app writes the text in
        // that same charset.
        assertArrayEquals("收银小票\n合计 12.50\n".getBytes(), WoyouService.PAPER.toByteArray());
        assertEquals("CONNECTED", Page.call(main, "Printer", "getConnectionStatus", "{\"type\":3}").getJSONObject("data").getString("status"));
    }

    @Test
    public void withoutThePrintServiceAPrintAnswersFalse() throws Exception {
        // Binding for the action named here is refused, so no print service is reached. connect
        // and print must then answer false.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("");
        MainActivity main = StartTest.startMain(null);
        assertFalse(Page.call(main, "Printer", "connect", "{\"type\":3}").getJSONObject("data").getBoolean("status"));
        assertFalse(Page.call(main, "Printer", "print", job("A\n", 2)).getJSONObject("data").getBoolean("value"));
        // Nothing reached the paper buffer, which setUp emptied.
        assertEquals(0, WoyouService.PAPER.size());
    }
}
