// Stand-in for Alipay mPaaS scan's full-screen scanner (a vendor scanner SDK, not served): a
// device screen. It holds the back camera while it shows and decodes nothing: a test or the
// console hands it the code the camera sees (see). No camera is a scan error; back is a cancel.
package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;

public class ScanActivity extends Activity implements MPScanStarter {
    static MPScanCallbackAdapter callback;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        camera = Camera.getNumberOfCameras() > 0 ? Camera.open() : null;
        if (camera == null && !callback.onScanError(this, new MPScanError("camera unavailable"))) {
            finish();
        }
    }

    public void see(String text) {
        if (!callback.onScanFinish(this, new MPScanResult(text), this)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!callback.onScanCancel(this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            camera.release();
        }
        super.onDestroy();
    }
}
