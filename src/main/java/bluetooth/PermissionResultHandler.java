/*
 * Turns the outcome of a permission request into a single RxJava result for the connector's
 * prerequisite chain: failure emits an error, and success emits true.
 */
package bluetooth;

import permission.PermissionRequester;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class PermissionResultHandler implements PermissionRequester.PermissionCallback2 {
    public final BluetoothWeightConnector connector;
    public final ObservableEmitter emitter;

    public PermissionResultHandler(BluetoothWeightConnector connector, ObservableEmitter emitter) {
        this.connector = connector;
        this.emitter = emitter;
    }

    @Override
    public boolean onFail() {
        emitter.onError(new Exception("请打开蓝牙权限"));
        emitter.onComplete();
        return false;
    }

    @Override
    public void onSuccess() {
        // The connector's cached flag is set before emitting, so later checks skip the request.
        BluetoothWeightConnector.setPermissionGranted(connector,true);
        emitter.onNext(true);
        emitter.onComplete();
    }
}
