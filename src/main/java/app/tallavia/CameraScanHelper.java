/*
 * Chains a camera-permission check into a full-screen mPaaS scan, producing one RxJava stream of
 * scanned text. ensureCameraPermission emits true at once when the static flag is set, and
 * otherwise requests the permission and emits the result. scanWithPermission flatMaps that boolean
 * into either a scan task or an empty string. The scan starts inside Observable.create, so nothing
 * runs until subscription, and ScanResultCallback delivers its outcome to the emitter.
 */
package app.tallavia;

import android.Manifest;
import android.app.Activity;

import permission.PermissionRequester;

import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.adapter.MPScan;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

/**
 * 相机扫码辅助类
 */
public abstract class CameraScanHelper {
    /**
     * Set true by CameraPermissionCallback on success; while true, ensureCameraPermission emits
     * without asking again.
     */
    public static boolean permitted = false;

    public static void setPermitted(boolean granted) {
        permitted = granted;
    }

    public static Observable ensureCameraPermission(PermissionRequester helper) {
        // The flag is read when ensureCameraPermission is called, not when the result is
        // subscribed, so an Observable built before a grant still asks.
        return permitted ? Observable.just(true) : Observable.create(emitter -> {
            requestCameraPermission(helper, emitter);
        });
    }

    public static void requestCameraPermission(PermissionRequester helper, ObservableEmitter emitter) {
        helper.withReason("相机", "扫码").requestPermission(Manifest.permission.CAMERA, new CameraPermissionCallback(emitter));
    }

    public static void startScan(Activity activity, ObservableEmitter emitter) {
        ScanRequest request = new ScanRequest();
        request.setEnableAI(true);
        // Album picking is turned off, so the code can only come from the camera.
        request.setNotSupportAlbum(true);
        MPScan.startMPaasScanFullScreenActivity(activity, request, new ScanResultCallback(emitter, activity));
    }

    public static ObservableSource startScanIfAllowed(Activity activity, Boolean granted) {
        // A denial yields an empty string rather than an error, so callers must treat "" as no
        // scan. A null granted throws on unboxing.
        return granted ? scanTask(activity) :Observable.just("");
    }

    public static Observable scanTask(Activity activity) {
        return Observable.create(emitter -> {
            startScan(activity, emitter);
        });
    }

    public static Observable<String> scanWithPermission(Activity activity, PermissionRequester helper) {
        // The upstream emits a single value, so flatMap yields at most one scan per subscription.
        return CameraScanHelper.ensureCameraPermission(helper).flatMap(granted -> {
            return startScanIfAllowed(activity, (Boolean) granted);
        });
    }
}
