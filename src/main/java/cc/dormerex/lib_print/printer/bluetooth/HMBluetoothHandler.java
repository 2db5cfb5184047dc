/*
 * Adapts the shared HMBluetoothPrinter to the PrinterHandler interface. scan and connect first
 * pass through checkPermission, which requires the GPS location provider to be on and then asks
 * for the Bluetooth and location permissions until they are granted once. After that, scan opens
 * BluetoothScannerActivity and connect dials the MAC saved in SharedPreferencesUtils. print,
 * disconnect and release go straight to the printer, and print turns its Boolean result or error
 * into PrinterPrintCallback calls.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import io.reactivex.rxjava3.core.Observable;

public class HMBluetoothHandler extends PrinterHandler {

    /**
     * One process-wide printer from getInstance, fixed for this handler's lifetime.
     */
    private final HMBluetoothPrinter mPrinter;
    /**
     * Set after a successful permission request so later checks skip the dialog; nothing sets it
     * back to false.
     */
    private boolean isGranted = false;

    public HMBluetoothHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        super(permissionLauncher, activityLauncher);
        this.mPrinter = HMBluetoothPrinter.getInstance();
    }

    @SuppressLint("CheckResult")
    @Override
    public void scan() {
        // Inside the lambda, isGranted is the emitted value, not the field. A false result means
        // location was off or permission was denied, and nothing is launched.
        checkPermission().subscribe(isGranted -> {
            if (isGranted) {
                // 权限允许，开始扫描页面
                Intent intent = new Intent(getActivity(), BluetoothScannerActivity.class);
                intent.putExtra("EXTRAS_DEVICE", "EXTRAS_DEVICE_LOWER");
                activityLauncher.launch(intent);
            }
        }, Throwable::printStackTrace);
    }

    @SuppressLint("CheckResult")
    @Override
    public void connect() {
        String mac = SharedPreferencesUtils.getMac();
        // With no MAC saved yet there is nothing to dial, so no permission check or connection
        // happens.
        if (mac.equals("")) {
            return;
        }
        // The connection result is discarded here; the printer's own state records whether it
        // succeeded.
        checkPermission().subscribe(isGranted -> {
            if (isGranted) {
                // 连接是惰性的，需订阅才会执行
                mPrinter.connect(mac).subscribe(connected -> {
                }, Throwable::printStackTrace);
            }
        }, Throwable::printStackTrace);
    }


    @Override
    public void release() {
        mPrinter.release();
    }

    /**
     * 开始校验权限
     */
    private Observable<Boolean> checkPermission() {
        // Each branch emits one Boolean and then completes. The location service is checked on
        // every subscription, before the cached grant, so a disabled GPS provider yields false
        // even after permissions were granted.
        return Observable.create(subscriber -> {
            if (!checkLocationService()) {
                subscriber.onNext(false);
                subscriber.onComplete();
            } else {
                if (isGranted) {
                    subscriber.onNext(true);
                    subscriber.onComplete();
                } else {
                    // The grant arrives later through the callback, so in this branch the emission
                    // is asynchronous.
                    permissionLauncher.setPermissionMessage("蓝牙")
                            .requestPermission(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionLauncher.OnPermissionResult() {
                                @Override
                                public void onSuccess() {
                                    isGranted = true;
                                    subscriber.onNext(true);
                                    subscriber.onComplete();
                                }

                                @Override
                                public boolean onFail() {
                                    subscriber.onNext(false);
                                    subscriber.onComplete();
                                    return false;
                                }
                            });
                }
            }
        });
    }

    /**
     * Returns true only when the GPS provider is enabled. With no application registered in
     * PrinterHelper it returns false without showing anything.
     */
    private boolean checkLocationService() {
        // 位置信息服务是否打开
        if (PrinterHelper.getApplication() == null) {
            return false;
        }
        LocationManager locManager = (LocationManager) PrinterHelper.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            // When GPS is off, the user is told why, and two seconds later the system location
            // settings screen opens. The method still returns false at once, so the pending scan
            // or connect is dropped and has to be started again.
            Toast.makeText(getActivity(), "为提高蓝牙扫描精度，请开启GPS定位服务", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> {
                Intent intent = new Intent();
                intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                getActivity().startActivity(intent);
            }, 2000);
        }
        return false;
    }

    @Override
    public void disconnect() {
        mPrinter.disconnect();
    }

    @Override
    public void print(String data, PrinterPrintCallback callback) {
        // A false emission becomes a fixed failure message, while an error passes its own message,
        // which may be null.
        mPrinter.print(getActivity(), data).subscribe(printed -> {
            if (printed) {
                callback.onPrintSuccess();
            } else {
                callback.onPrintFail("打印失败");
            }
        }, throwable -> {
            callback.onPrintFail(throwable.getMessage());
            throwable.printStackTrace();
        });
    }
}
