/*
 * Turns a runtime permission result into events on an Rx emitter. A denial emits a PrintException.
 * An approval first marks the printer as granted and then emits true, and both paths complete the
 * stream.
 */
package printer2;

import io.reactivex.rxjava3.core.ObservableEmitter;

import error.PrintException;

import permission.PermissionRequester;

public class BluetoothPermissionCallback implements PermissionRequester.PermissionCallback2 {

    private final BluetoothPrinter printer;

    private final ObservableEmitter emitter;

    public BluetoothPermissionCallback(BluetoothPrinter printer, final ObservableEmitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public boolean onFail() {
        emitter.onError(new PrintException("请打开蓝牙权限"));
        emitter.onComplete();
        return false;
    }

    @Override
    public void onSuccess() {
        // Setting the flag makes later checkPermissions calls return true at once instead of
        // prompting again.
        BluetoothPrinter.setPermissionGranted(printer, true);
        emitter.onNext(true);
        emitter.onComplete();
    }
}
