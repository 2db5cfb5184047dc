package bluetooth;

import androidx.activity.result.ActivityResult;

import launcher.ActivityLauncher;

import z8.d_2;

public class ActivityResultHandler implements ActivityLauncher.ActivityResultCallback {
        public final BluetoothWeightConnector connector;
        public final d_2 emitter;

    public ActivityResultHandler(BluetoothWeightConnector connector, d_2 emitter) {
            this.connector = connector;
            this.emitter = emitter;
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == -1) {
                emitter.f(true);
            } else {
                emitter.a(new Exception("请打开手机蓝牙"));
            }
            emitter.b();
        }
    }
