/*
 * Webview plugin for a printer on a local port. list gathers serial ports and print folders.
 * connect closes any open port and opens the named one. print sends base64-decoded bytes over it,
 * and disconnect or plugin destroy closes it. The one open Link is kept in a field, so print fails
 * with an error until a connect has succeeded.
 */
package cc.dormerex.lib_local_print;

import android.util.Base64;

import org.json.JSONArray;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import printer.link.FileLink;
import printer.link.Link;
import printer.link.SerialLink;

/**
 * 本机打印机 Cap插件
 * The terminal's own printer on a local port: a serial port (/dev/tty..., through the ZQ serial
 * SDK) or a folder the printer reads its jobs from (FileLink). One port is open at a time.
 */
@CapacitorPlugin(name = "LocalPrinter")
@Keep
public class LocalPrinterCapPlugin extends Plugin {
    /**
     * Used when connect gets no baudRate, and for the throwaway SerialLink that only lists
     * devices.
     */
    private static final int DEFAULT_BAUD_RATE = 9600;
    /**
     * The open port, or null; it is set only after connect2 returns 0.
     */
    private Link link;

    /**
     * 本机打印端口：串口（/dev/...）和文件夹
     */
    @PluginMethod
    @Keep
    public void list(PluginCall c) {
        JSONArray ports = new JSONArray();
        // The empty-named SerialLink exists only to list devices; a null list is skipped.
        String[] serial = new SerialLink("", DEFAULT_BAUD_RATE).listDevices(false);
        if (serial != null) {
            for (String port : serial) ports.put(port);
        }
        for (String folder : new FileLink("").listDevices(false)) ports.put(folder);
        JsonParams data = new JsonParams();
        data.put("ports", ports);
        c.successWithData(data);
    }

    /**
     * 连接端口 {port, baudRate}
     */
    @PluginMethod
    @Keep
    public void connect(PluginCall c) {
        String port = c.getString("port", "");
        Integer baudRate = c.getInteger("baudRate", DEFAULT_BAUD_RATE);
        // The old port closes first, so a failed connect leaves no port open at all.
        closeLink();
        // Serial links take the name under /dev.
        Link opened = port.startsWith("/dev/") ? new SerialLink(port.substring(5), baudRate) : new FileLink(port);
        int result = opened.connect2();
        if (result != 0) {
            // The nonzero code from connect2 is shown in the message as is.
            c.sendError("打印机端口连接失败（" + result + "）");
            return;
        }
        link = opened;
        c.success();
    }

    /**
     * 打印 {data: Base64}
     */
    @PluginMethod
    @Keep
    public void print(PluginCall c) {
        if (link == null) {
            c.sendError("打印机未连接");
            return;
        }
        // A missing data field decodes to zero bytes.
        byte[] bytes = Base64.decode(c.getString("data", ""), Base64.DEFAULT);
        JsonParams data = new JsonParams();
        // value is true only when write reports the whole array written; a short or failed write
        // answers success with value false.
        data.put("value", link.write(bytes) == bytes.length);
        c.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void disconnect(PluginCall c) {
        closeLink();
        c.success();
    }

    private void closeLink() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    @Override
    public void handleOnDestroy() {
        // Closes the port before the base class runs its own teardown.
        closeLink();
        super.handleOnDestroy();
    }
}
