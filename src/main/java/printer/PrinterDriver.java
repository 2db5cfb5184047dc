package printer;

import cc.dormerex.lib_print.ActivityHolder;

import java.util.HashMap;

import async.Promise;
import app.printer.PrinterType;

/**
 * The base driver reports not connected and resolves every operation with false or an empty status
 * map. Concrete drivers override these methods.
 */
public abstract class PrinterDriver {

    public PrintTarget target;
    public ActivityHolder port;

    public PrinterDriver(ActivityHolder port) {
        this.port = port;
    }

    public PrinterType getType() {
        return null;
    }

    public Promise disconnect() {
        return Promise.of(false);
    }

    public void release() {

    }

    public Boolean isConnected() {
        return false;
    }

    public Promise connect(PrintTarget target) {
        // The target is recorded before connecting, so it holds the last attempted target even
        // when the attempt fails.
        this.target = target;
        return Promise.of(false);
    }

    public Promise getStatus() {
        return Promise.of(new HashMap<>());
    }

    public void onClose() {

    }

    public Promise write(byte[] buffer) {
        return Promise.of(false);
    }
}
