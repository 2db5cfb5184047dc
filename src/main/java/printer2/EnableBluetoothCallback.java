package printer2;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import async.Emitter;

import error.PrintException;

import launcher.ActivityLauncher.ResultCallback;

public class EnableBluetoothCallback implements ResultCallback {

    private final Emitter emitter;

    private final BluetoothPrinter printer;

    public EnableBluetoothCallback(BluetoothPrinter printer, final Emitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Only RESULT_OK counts as enabled, and any other code rejects. The emitter is completed
        // in both cases.
        if (result.getResultCode() == Activity.RESULT_OK) {
            emitter.onNext(true);
        } else {
            emitter.onError(new PrintException("请打开手机蓝牙"));
        }
        emitter.onComplete();
    }

}
