/*
 * Runs a camera scan by asking once for the camera permission and then starting QrCaptureActivity
 * through an ActivityLauncher, reporting the outcome through ScanCallback. Both launchers are
 * built from the activity in the constructor, and the granted flag is kept per instance so later
 * scans skip the permission step.
 */
package cc.dormerex.lib_qrcode.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.secretary.activity.QrCaptureActivity;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

public class QrCapture {
    private final AppCompatActivity mActivity;
    private boolean isGranted = false;

    private final PermissionLauncher permissionLauncher;
    private final ActivityLauncher activityLauncher;

    public QrCapture(AppCompatActivity activity) {
        mActivity = activity;
        permissionLauncher = new PermissionLauncher(activity);
        activityLauncher = new ActivityLauncher(activity);
    }

    public void scan(ScanCallback scanCallback) {
        if (isGranted){
            _scan(scanCallback);
        }
        else
            permissionLauncher.requestPermission(Manifest.permission.CAMERA, new PermissionLauncher.OnPermissionResult() {
                @Override
                public void onSuccess() {
                    isGranted = true;
                    _scan(scanCallback);
                }

                @Override
                public boolean onFail() {
                    // The callback is told about the failure first; the toast is only posted to
                    // the main looper, so it may appear after the callback has returned.
                    scanCallback.onScanFail("扫码需要相机权限");
                    executeOnMainThread(() -> Toast.makeText(mActivity, "扫码需要相机权限", Toast.LENGTH_SHORT).show());
                    return true;
                }
            });
    }

    private void _scan(ScanCallback scanCallback) {
        Intent intent = new Intent(mActivity, QrCaptureActivity.class);
        // Only RESULT_OK with extras whose result_type is 1 counts as success and passes
        // result_string on; every other outcome falls through to onScanFail, and only a
        // result_type other than 1 also shows a toast.
        activityLauncher.launch(intent, (ActivityResult result) -> {
            if (result.getResultCode() == Activity.RESULT_OK) { //RESULT_OK = -1
                Intent data = result.getData();
                if (data != null) {
                    if (data.getExtras() != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle.getInt("result_type") == 1) {
                            scanCallback.onScanSuccess(bundle.getString("result_string"));
                            return;
                        } else {
                            executeOnMainThread(() -> Toast.makeText(mActivity, "解析条码失败", Toast.LENGTH_SHORT).show());
                        }
                    }
                }
            }
            scanCallback.onScanFail("解析条码失败");
        });
    }

    private void executeOnMainThread(Runnable runnable) {
        // A new Handler on the activity's main looper is created for each call, so toasts can be
        // requested from whatever thread the callback runs on.
        Handler handler = new Handler(mActivity.getMainLooper());
        handler.post(runnable);
    }

    public interface ScanCallback {
        void onScanSuccess(String result);

        void onScanFail(String msg);
    }
}
