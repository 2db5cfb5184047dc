package bluetooth;

import permission.PermissionRequester;

import z8.d_2;

public class PermissionResultHandler implements PermissionRequester.PermissionCallback2 {
    public final BluetoothWeightConnector connector;
    public final d_2 emitter;

    public PermissionResultHandler(BluetoothWeightConnector connector, d_2 emitter) {
        this.connector = connector;
        this.emitter = emitter;
    }

    @Override
    public boolean onFail() {
        emitter.a(new Exception("请打开蓝牙权限"));
        emitter.b();
        return false;
    }

    @Override
    public void onSuccess() {
        BluetoothWeightConnector.setPermissionGranted(connector,true);
        emitter.f(true);
        emitter.b();
    }
}
