/*
 * Exercises the LocalPrinter plugin end to end: listing ports, connecting to one, printing
 * base64-encoded bytes and disconnecting. A port may be a folder, where the bytes land in a file,
 * or a serial device, which a pseudo-terminal opened by a python3 child process stands in for.
 * Each test checks that the exact bytes sent arrive unchanged, and that printing without a live
 * connection answers an error.
 */
package cc.dormerex.lib_local_print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class LocalPrinterTest {
    static final byte[] RECEIPT = {0x1B, 0x40, 'O', 'K', 0x0A, 0x1D, 0x56, 0x01};

    @Before
    public void setUp() {
        ScriptRecorder.SCRIPTS.clear();
        // Set before each startMain call, so every activity starts with the same base URL.
        MainActivity.baseUrl = "https://www.company.example";
    }

    static String print(byte[] bytes) throws Exception {
        // NO_WRAP keeps the base64 on one line, so the JSON data field holds no line breaks.
        return new JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString();
    }

    @Test
    public void listConnectPrintAndDisconnectAFolderPort() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONArray ports = Page.call(main, "LocalPrinter", "list", "{}").getJSONObject("data").getJSONArray("ports");
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The external storage folder is offered as the last listed port.
        assertEquals(folder, ports.getString(ports.length() - 1));

        assertTrue(Page.call(main, "LocalPrinter", "connect", new JSONObject().put("port", folder).toString()).getBoolean("success"));
        assertTrue(Page.call(main, "LocalPrinter", "print", print(RECEIPT)).getJSONObject("data").getBoolean("value"));
        assertTrue(Page.call(main, "LocalPrinter", "disconnect", "{}").getBoolean("success"));
        // Checked after disconnect: the folder port's file holds exactly the printed bytes and
        // nothing else.
        assertArrayEquals(RECEIPT, Files.readAllBytes(new File(folder, "DemoPrinterSDK.dat").toPath()));

        JSONObject after = Page.call(main, "LocalPrinter", "print", print(RECEIPT));
        assertFalse(after.getBoolean("success"));
        assertEquals("打印机未连接", after.getString("message"));
    }

    @Test
    public void anUnknownPortAnswersAnError() throws Exception {
        MainActivity main = StartTest.startMain(null);
        JSONObject serial = Page.call(main, "LocalPrinter", "connect", "{\"port\":\"/dev/ttyNone9\"}");
        assertFalse(serial.getBoolean("success"));
        // A device path that cannot be opened fails with code -1, while a folder that does not
        // exist fails with code -5.
        assertEquals("打印机端口连接失败（-1）", serial.getString("message"));
        // No file can be made in a folder that isn't there.
        JSONObject folder = Page.call(main, "LocalPrinter", "connect", "{\"port\":\"/no/such/folder\"}");
        assertEquals("打印机端口连接失败（-5）", folder.getString("message"));
        // Neither failed connect leaves a port open, so printing still fails.
        assertFalse(Page.call(main, "LocalPrinter", "print", print(RECEIPT)).getBoolean("success"));
    }

    @Test
    public void aSerialPortGetsTheBytesAsTheyAre() throws Exception {
        // A pseudo-terminal in raw mode plays the printer's serial port; it reports what it got in hex.
        Process pty = new ProcessBuilder("python3", "-c", "import os, pty, signal, sys, tty\n"
                + "signal.alarm(20)\n"
                + "master, slave = pty.openpty()\n"
                + "tty.setraw(slave)\n"
                + "print(os.ttyname(slave), flush=True)\n"
                + "data = b''\n"
                + "while len(data) < " + RECEIPT.length + ": data += os.read(master, 64)\n"
                + "print(data.hex(), flush=True)\n").start();
        // The child ends itself after 20 s through signal.alarm. It reads until it holds as many
        // bytes as RECEIPT, then prints them as one hex line, and raw mode keeps the terminal from
        // rewriting any byte on the way.
        BufferedReader out = new BufferedReader(new InputStreamReader(pty.getInputStream()));
        // The child's first line is the pseudo-terminal's device name, which is used as the port.
        String port = out.readLine();
        MainActivity main = StartTest.startMain(null);
        assertTrue(Page.call(main, "LocalPrinter", "connect", new JSONObject().put("port", port)
                .put("baudRate", 115200).toString()).getBoolean("success"));
        assertTrue(Page.call(main, "LocalPrinter", "print", print(RECEIPT)).getJSONObject("data").getBoolean("value"));
        // The hex line matches RECEIPT byte for byte, so the serial path adds and changes nothing.
        assertEquals("1b404f4b0a1d5601", out.readLine());
        Page.call(main, "LocalPrinter", "disconnect", "{}");
        // The wait is bounded at 5 s, so a child that never exits cannot stall the test.
        pty.waitFor(5, TimeUnit.SECONDS);
    }
}
