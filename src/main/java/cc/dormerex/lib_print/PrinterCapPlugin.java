/*
 * Exposes printer operations to web code as a plugin named Printer. Each method reads its
 * arguments from the PluginCall, resolves a PrinterManager2 through getPrinter, and replies with
 * successWithData or sendError. On load it fetches the PrinterHolder for the host activity from
 * the PrinterManager singleton and prepares one driver chosen by device brand. On resume it asks
 * the holder to reconnect its current printer, and on destroy it drops its reference. Asynchronous
 * operations answer from the subscribe callbacks of the streams the driver returns.
 */
package cc.dormerex.lib_print;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.channel.ChannelUtils;
import app.printer.ConnectionState;
import app.printer.ConnectionType;
import app.printer.PrinterType;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

import printer.PrintJob;
import printer.PrintTarget;
import printer.PrinterManager2;

import java.util.HashMap;

/**
 * 打印机 Cap插件
 *
 */
@CapacitorPlugin(name = "Printer")
@Keep
public class PrinterCapPlugin extends Plugin {
    /**
     * Set in load and cleared in handleOnDestroy; while it is null, every method routed through
     * getPrinter fails with an error.
     */
    private PrinterHolder printerInstance;
    /**
     * Keep-alive in milliseconds that print uses when the caller omits keepAlive or the getter
     * yields null.
     */
    private final static int DEFAULT_KEEP_ALIVE=2000;

    /**
     * Maps the call's integer "type" argument to a driver. On failure it has already sent the
     * error, so callers only need to return on null. The lookup through PrinterHolder also makes
     * that type the current printer, which changes what a later resume reconnects.
     */
    private PrinterManager2 getPrinter(PluginCall c) {
        if (printerInstance == null) {
            c.sendError("\u6253\u5370\u673a\u672a\u521d\u59cb\u5316");
            return null;
        }

        // A missing or unknown code yields the null default, which is rejected just below.
        ConnectionType connectionType = ConnectionType.fromCode(c.getInteger("type"), null);
        if (connectionType == null) {
            c.sendError("\u8bf7\u4f20\u5165\u6b63\u786e\u7684\u6253\u5370\u673a\u7c7b\u578b");
            return null;
        }
        return printerInstance.getPrinter(connectionType);
    }

    /**
     * 打开定位服务设置
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void openLocationService(PluginCall call) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location settings screen; no data is sent back to the call.
        getActivity().startActivity(intent);
    }

    /**
     * 打印
     */
    @PluginMethod
    @Keep
    @SuppressLint("CheckResult")
    public void print(PluginCall c) {
        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;

        // 打印内容
        String content = c.getString("content", "");
        // 打印指令类型
        PrinterType command = PrinterType.fromCode(c.getInteger("command"), PrinterType.ESC);
        // A SUNMI connection always uses the SUNMI command set, overriding whatever command the
        // caller sent.
        if (printer.connectionType == ConnectionType.SUNMI)command = PrinterType.SUNMI;
        // 是否需要GBK格式内容转换
        Boolean covertGBK = c.getBoolean("covertGBK", false);
        // Mac地址
        String mac = c.getString("mac", "");
        // 保持连接的毫秒数
        Integer keepAlive = c.getInteger("keepAlive", DEFAULT_KEEP_ALIVE);
        // 打印启动后失败是否需要重新连接
        Boolean retryAfterFailureReconnect = c.getBoolean("retryAfterFailureReconnect", false);
        // Guards against the getters returning null despite their defaults; in that case keepAlive
        // becomes 2000 and retry becomes false.
        if (keepAlive == null) keepAlive = DEFAULT_KEEP_ALIVE;
        if (retryAfterFailureReconnect == null) retryAfterFailureReconnect = false;

        // Absent or empty content is rejected before any job is built.
        if (content == null || TextUtils.isEmpty(content)) {
            c.sendError("\u8bf7\u4f20\u5165\u6253\u5370\u5185\u5bb9");
            return;
        }

        // The job carries the target MAC, the text, the command set, the GBK conversion flag, the
        // keep-alive time and the retry flag. Each emitted result is sent back under "value", and
        // an error is sent back with its message.
        printer.print(new PrintJob(mac, content, command, covertGBK, keepAlive, retryAfterFailureReconnect))
                .subscribe(result -> {
                    JsonParams data = new JsonParams();
                    data.put("value", result);
                    c.successWithData(data);
                }, throwable -> c.sendError(throwable.getMessage()));
    }

    /**
     * 设置连接设备
     */
    @PluginMethod
    @Keep
    public void connect(PluginCall c) {
        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;

        String mac = c.getString("mac", "");

        // Connects to the device with the given MAC, which is empty when absent; the driver's
        // result is returned as "status".
        printer.connect(new PrintTarget(mac))
                .subscribe(ret -> {
                    JsonParams data = new JsonParams();
                    data.put("status", ret);
                    c.successWithData(data);
                }, err -> {
                    c.sendError(err.getMessage());
                });
    }

    /**
     * 断开连接
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void disconnect(PluginCall c) {
        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;

        // Only the driver is told to disconnect; no data is sent back to the call.
        printer.disconnectDriver();
    }

    /**
     * 检测打印指令类型
     */
    @PluginMethod
    @Keep
    public void checkCommand(PluginCall c) {
        PrinterType command = null;
        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;
        // Reports the command set the driver associates with its device, under "command".
        command = printer.getDeviceType();

        JsonParams data = new JsonParams();
        data.put("command", command);
        c.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getLocationService(PluginCall c) {
        // Does not go through getPrinter, so it needs neither a loaded holder nor a type argument.
        Boolean status = ChannelUtils.isLocationEnabled(getContext());
        JsonParams data = new JsonParams();
        data.put("providerEnabled", status);
        c.successWithData(data);
    }

    /**
     * 获取连接状态
     */
    @PluginMethod
    @Keep
    public void getConnectionStatus(PluginCall c) {
        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;
        ConnectionState connectionState = printer.getConnectionState();

        // A null state is reported as UNKNOWN, so the reply always carries a status name.
        if (connectionState == null) connectionState = ConnectionState.UNKNOWN;
        JsonParams data = new JsonParams();
        data.putString("status", connectionState.name());
        c.successWithData(data);
    }

    /**
     * 扫描
     */
    @PluginMethod
    @Keep
    public void scan(PluginCall c) {
        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;

        // chooseDevice emits a map describing the picked device; an empty map means nothing was
        // chosen and is turned into an error.
        printer.chooseDevice().subscribe(data -> {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> params = (HashMap<String, Object>) data;
            if (params.isEmpty()) {
                c.sendError("\u8bf7\u9009\u62e9\u6253\u5370\u8bbe\u5907");
                return;
            }

            JsonParams ret = new JsonParams();
            // Only these five keys are copied; a key missing from the map is put with the null
            // that get returns.
            ret.put("mac", params.get("mac"));
            ret.put("name", params.get("name"));
            ret.put("remark", params.get("remark"));
            ret.put("model", params.get("model"));
            ret.put("command", params.get("command"));
            c.successWithData(ret);
        }, error -> c.sendError(error.getMessage()));
    }

    /**
     * 写入数据（Base64编码）
     */
    @PluginMethod
    @SuppressLint("CheckResult")
    @Keep
    public void writeData(PluginCall c) {
        // Base64 text of the raw bytes to send; it is read before the printer check but decoded
        // only after it.
        String data = c.getString("data");

        PrinterManager2 printer = getPrinter(c);
        if (printer == null) return;

        // Malformed Base64 makes Base64.decode throw IllegalArgumentException here, before the
        // stream exists and outside the subscribe error handler. Decoded bytes go to write, and
        // its result is returned as "status".
        printer.write(Base64.decode(data, Base64.DEFAULT))
                .subscribe(result -> {
                    JsonParams params = new JsonParams();
                    params.put("status", result);
                    c.successWithData(params);
                }, err -> c.sendError(err.getMessage()));

    }

    @Override
    public void load() {
        super.load();
        PrinterManager manager = PrinterManager.getInstance();
        // The singleton keeps one holder per activity, created on first request, so repeated loads
        // within the same activity get the same holder and its cached drivers.
        printerInstance = manager.getPrinter(this.getActivity());
        // Only the driver matching the device brand is prepared. Fetching it also makes it the
        // current printer, so resume reconnects it until a call selects another type.
        if (Build.BRAND.equalsIgnoreCase("sunmi")) {
            printerInstance.getPrinter(ConnectionType.SUNMI).prepareDriver();
        } else {
            printerInstance.getPrinter(ConnectionType.USB).prepareDriver();
        }
    }

    @Override
    public void handleOnResume() {
        if (printerInstance != null) {
            // Reconnects only the holder's current printer, which is the type fetched most
            // recently.
            printerInstance.resume();
        }
        super.handleOnResume();
    }

    @Override
    public void handleOnDestroy() {
        // Only this plugin's reference is dropped; PrinterManager's lifecycle observer releases
        // the holder itself when the activity is destroyed.
        printerInstance = null;
        super.handleOnDestroy();
    }
}
