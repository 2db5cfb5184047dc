/*
 * Fits the shared PTBlueToothPrinter to the PrinterHandler interface. scan and connect first run
 * checkPermission, which requires the GPS provider to be on and then requests Bluetooth and
 * location permissions, caching a successful grant so later calls skip the prompt. scan opens
 * BluetoothScannerActivity through activityLauncher. connect reuses the MAC saved by an earlier
 * successful connection. print turns the printer's Boolean Observable into PrinterPrintCallback
 * success or failure calls.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import cc.dormerex.lib_print.PrinterHelper;
import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;
import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import io.reactivex.rxjava3.core.Observable;

public class PTBluetoothHandler extends PrinterHandler {


    /**
     * The process-wide instance from getInstance, so connection state and the auto-disconnect
     * timer are shared with any other user of that singleton.
     */
    private final PTBlueToothPrinter mPrinter;

    /**
     * Set only by a successful permission request and never reset, so later checks on this handler
     * skip the prompt.
     */
    private boolean isGranted = false;

    public PTBluetoothHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        super(permissionLauncher, activityLauncher);
        mPrinter = PTBlueToothPrinter.getInstance();
    }

    @Override
    public void scan() {
        // A denial or a disabled location service just returns without opening the scanner.
        checkPermission().subscribe(isGranted -> {
            if (isGranted) {
                Intent intent = new Intent(getActivity(), BluetoothScannerActivity.class);
                intent.putExtra("EXTRAS_DEVICE", "EXTRAS_DEVICE_CLASSIC");
                activityLauncher.launch(intent);
            }
        }, Throwable::printStackTrace);
    }

    @Override
    public void connect() {
        // Returns quietly until some connection has saved a MAC.
        String macAddress = SharedPreferencesUtils.getPtMac();
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }
        checkPermission().subscribe(isGranted -> {
            if (isGranted) {
                // The result is ignored; the call only opens the link so that a following print
                // can skip reconnecting.
                mPrinter.connect(macAddress).subscribe(connected -> {
                }, Throwable::printStackTrace);
            }
        }, Throwable::printStackTrace);
    }

    @Override
    public void disconnect() {
        mPrinter.disconnect();
    }

    @Override
    public void release() {
        mPrinter.release();
    }

    @Override
    public void print(String data, PrinterPrintCallback callback) {
        // Subscribing starts the whole reconnect-and-write chain. This path runs no permission
        // check. A false result and an Observable error both end in onPrintFail.
        mPrinter.print(getActivity(), data).subscribe(
                printed -> {
                    if (printed) {
                        callback.onPrintSuccess();
                    } else {
                        callback.onPrintFail("");
                    }

                },
                e -> {
                    callback.onPrintFail(e.getMessage());
                    e.printStackTrace();
                }
        );
    }

    /**
     * Emits one Boolean for each subscription: false if the location service check fails, true at
     * once if already granted, otherwise the outcome of the permission request.
     */
    private Observable<Boolean> checkPermission() {
        return Observable.create(
                subscriber -> {
                    if (!checkLocationService()) {  // 定位服务未开启
                        subscriber.onNext(false);
                        subscriber.onComplete();
                        return;
                    }

                    if (isGranted) {
                        subscriber.onNext(true);
                        subscriber.onComplete();
                        return;
                    }

                    permissionLauncher.setPermissionMessage("").requestPermission(
                            new String[]{
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                            },
                            new PermissionLauncher.OnPermissionResult() {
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
                            }
                    );
                }
        );

    }

    /**
     * Only the GPS provider counts. When it is off the user sees a toast and, 2 s later, the
     * system location settings screen opens, while the caller gets false at once. It also returns
     * false when no application is registered.
     */
    private boolean checkLocationService() {
        if (PrinterHelper.getApplication() == null) {
            return false;
        }

        LocationManager locationManager = (LocationManager) PrinterHelper.getApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }

        Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(intent);
        }, 2000);

        return false;
    }
}
