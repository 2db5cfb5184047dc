package printer;

import cc.dormerex.lib_print.ActivityHolder;

import java.util.HashMap;

import io.reactivex.rxjava3.core.Observable;
import app.printer.PrinterType;

/**
 * The base driver reports not connected and resolves every operation with false or an empty device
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

    public Observable<Boolean> disconnect() {
        return Observable.just(false);
    }

    public void prepare() {

    }

    public Boolean isConnected() {
        return false;
    }

    public Observable<Boolean> connect(PrintTarget target) {
        // The target is recorded before connecting, so it holds the last attempted target even
        // when the attempt fails.
        this.target = target;
        return Observable.just(false);
    }

    public Observable<HashMap> chooseDevice() {
        return Observable.just(new HashMap<>());
    }

    public void onConnected() {

    }

    public Observable<Boolean> write(byte[] buffer) {
        return Observable.just(false);
    }
}
