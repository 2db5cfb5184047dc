/*
 * Builds and caches one PrinterHandler per PrinterPlatform for a single activity, so callers drive
 * every printer kind through the same interface. The constructor wraps the activity in one
 * PermissionLauncher and one ActivityLauncher, and every handler the factory creates shares that
 * pair. Handlers are created lazily on first request and kept in a map. disconnect and release
 * reach only the handlers created so far.
 */
package cc.dormerex.lib_print.printer;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.model.PrinterPlatform;
import cc.dormerex.lib_print.printer.bluetooth.HMBluetoothHandler;
import cc.dormerex.lib_print.printer.bluetooth.PTBluetoothHandler;
import cc.dormerex.lib_print.printer.sunmi.SunmiHandler;
import cc.dormerex.lib_print.printer.wifi.WifiHandler;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import java.util.HashMap;
import java.util.Map;

/**
 * 打印机处理器工厂，以便实现多种打印机的统一处理
 */
public class PrinterFactory {

    private final PermissionLauncher permissionLauncher;
    private final ActivityLauncher activityLauncher;

    // 打印机处理器
    private final Map<PrinterPlatform, PrinterHandler> mMapPrinterHandler = new HashMap<>();

    public PrinterFactory(AppCompatActivity activity) {
        this.permissionLauncher = new PermissionLauncher(activity);
        this.activityLauncher = new ActivityLauncher(activity);
    }

    public PrinterHandler getPrinterHandler(PrinterPlatform type) {
        PrinterHandler handler = mMapPrinterHandler.get(type);
        // On a cache miss the switch builds and stores the handler for this type, then the map is
        // read again. A null type throws NullPointerException at the switch, as switching on a
        // null enum does.
        if (handler == null) {
            switch (type) {
                case GP_BLUETOOTH:
                    mMapPrinterHandler.put(PrinterPlatform.GP_BLUETOOTH, new HMBluetoothHandler(permissionLauncher, activityLauncher));
                    break;
                case PT_BLUETOOTH:
                    mMapPrinterHandler.put(PrinterPlatform.PT_BLUETOOTH, new PTBluetoothHandler(permissionLauncher, activityLauncher));
                    break;
                case WIFI:
                    mMapPrinterHandler.put(PrinterPlatform.WIFI, new WifiHandler(permissionLauncher, activityLauncher));
                    break;
                case SUNMI:
                    mMapPrinterHandler.put(PrinterPlatform.SUNMI, new SunmiHandler(permissionLauncher, activityLauncher));
                    break;
            }
            handler = mMapPrinterHandler.get(type);
        }
        return handler;
    }


    /**
     * Platforms never requested through getPrinterHandler have no entry, so they are skipped.
     */
    public void disconnect() {
        for (Map.Entry<PrinterPlatform, PrinterHandler> entry : mMapPrinterHandler.entrySet()) {
            entry.getValue().disconnect();
        }
    }

    /**
     * Releases each created handler. The map is not cleared, so a later getPrinterHandler call
     * returns these same instances.
     */
    public void release() {
        for (Map.Entry<PrinterPlatform, PrinterHandler> entry : mMapPrinterHandler.entrySet()) {
            entry.getValue().release();
        }
    }
}
