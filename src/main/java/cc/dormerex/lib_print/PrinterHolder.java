/*
 * Keeps one PrinterManager2 per connection type for a single activity host, creates each one
 * lazily, and remembers the last one fetched as the current printer. resume reconnects only that
 * current printer, disconnectAll disconnects every cached one, and release does the same and then
 * empties the cache. Results go to no-op callbacks, and errors are printed as stack traces.
 */
package cc.dormerex.lib_print;

import java.util.HashMap;
import java.util.Map;

import app.printer.ConnectionType;
import printer.PrinterManager2;

import io.reactivex.rxjava3.core.Observable;

public class PrinterHolder {
    public final Map<ConnectionType, PrinterManager2> printers;  // 保存各类型的打印机
    public PrinterManager2 currentPrinter;                       // 当前活动的打印机
    public final ActivityHolder host;

    public PrinterHolder(ActivityHolder host) {
        printers = new HashMap<>();
        currentPrinter = null;
        this.host = host;
    }

    /**
     * 释放资源
     */
    public void release() {
        disconnectAll();
        printers.clear();
        currentPrinter = null;
    }

    /**
     * Empty callbacks: the results of resume and disconnect are deliberately ignored.
     */
    public static void onResumeDone(Boolean ret) {
    }

    public static void onCloseDone(Boolean ret) {
    }

    public void resume() {
        if (currentPrinter != null) {
            currentPrinter.reconnectLongConnect().subscribe(PrinterHolder::onResumeDone, Throwable::printStackTrace);
        }
    }

    /**
     * 断开与所有打印机的连接
     */
    public void disconnectAll() {
        // flatMap merges each driver's disconnect stream; the first error ends the combined stream
        // with a printed trace.
        Observable
                .fromIterable(printers.values()).flatMap(PrinterManager2::disconnectDriver)
                .subscribe(PrinterHolder::onCloseDone, Throwable::printStackTrace);

    }

    /**
     * 获取或创建特定类型的打印机，并设为当前活动的打印机
     */
    public PrinterManager2 getPrinter(ConnectionType connectionType) {

        PrinterManager2 printer = printers.get(connectionType);
        if (printer == null) {
            printer = new PrinterManager2(host, connectionType);
            printers.put(connectionType, printer);
        }
        // Every lookup, cached or new, replaces the current printer, so resume follows the most
        // recently requested type.
        currentPrinter = printer;
        return printer;
    }
}
