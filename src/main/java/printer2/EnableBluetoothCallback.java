/*
 * Converts the result of the system enable-Bluetooth dialog into the emitter created by
 * checkAdapterEnabled. OK emits true, and any other result code emits a PrintException.
 */
package printer2;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import io.reactivex.rxjava3.core.ObservableEmitter;

import error.PrintException;

import launcher.ActivityLauncher.ResultCallback;

public class EnableBluetoothCallback implements ResultCallback {

    private final ObservableEmitter emitter;

    private final BluetoothPrinter printer;

    public EnableBluetoothCallback(BluetoothPrinter printer, final ObservableEmitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            emitter.onNext(true);
        } else {
            emitter.onError(new PrintException("请打开手机蓝牙"));
        }
        // This is also reached after onError, where RxJava ignores the completion because the
        // emitter has already terminated.
        emitter.onComplete();
    }

}
