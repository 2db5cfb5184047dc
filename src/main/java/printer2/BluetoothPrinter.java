/*
 * Drives a classic or BLE Bluetooth printer through the shared PrinterManager2 instance and wraps
 * each step in an RxJava Observable. Connecting and choosing a device both start with
 * checkPrinter, which asks for permissions, then Bluetooth being on, then location being on,
 * passing each result down a flatMap chain. The permission, enable and connect outcomes arrive
 * through BluetoothPermissionCallback, EnableBluetoothCallback and ConnectCallback, which push
 * into emitters created here. Connection state, the receive buffer and the command language all
 * live in PrinterManager2, so isConnected, write and disconnect hand their work to it.
 */
package printer2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import cc.dormerex.lib_print.ActivityHolder;
import cc.dormerex.lib_print.printer.bluetooth.BluetoothScannerActivity;

import config.PrinterConfig;

import error.PrintException;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;

import app.printer.PrinterType;

import app.channel.ChannelUtils;

import printer.PrintTarget;
import printer.PrinterDriver;

import protocol.ConnectionType;
import common.PrintLanguage;

public class BluetoothPrinter extends PrinterDriver {

    /**
     * All of these are requested together by checkPermissions.
     */
    public final String[] permissions;

    public final BluetoothAdapter adapter;

    /**
     * Stays null unless the constructor receives BLE_BLUETOOTH or BLUETOOTH, and that null is then
     * passed to the config builder and to the scanner choice.
     */
    public ConnectionType connectionType;

    /**
     * Set to true by BluetoothPermissionCallback on success, and from then on checkPermissions
     * skips the prompt.
     */
    public boolean permissionGranted = false;

    public BluetoothPrinter(ActivityHolder holder, ConnectionType connectionType) {
        super(holder);
        // Above API level R the newer scan and connect permissions are requested, while at R and
        // below the admin permission and both location permissions are requested.
        permissions = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ?
                new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} :
                new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // getDefaultAdapter returns null on devices without Bluetooth, and checkAdapterEnabled
        // handles that by emitting false.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (connectionType == ConnectionType.BLE_BLUETOOTH ||
                connectionType == ConnectionType.BLUETOOTH) {
            this.connectionType = connectionType;
        }
    }

    /**
     * Returns null when nothing is connected. Otherwise it maps the probed command language to a
     * PrinterType, and the probe talks to the printer, so it can block for seconds.
     */
    @Override
    public PrinterType getType() {
        SentryLogcatAdapter.i("BluetoothPrinter", "start checkPrinterCommand");
        if (PrinterManager2.getInstance().isConnected()) {
            return PrinterType.fromConnectionType(PrinterManager2.getInstance().detectCommandType());
        }
        return null;
    }

    /**
     * The port closes synchronously before the Observable exists, and the result is true whatever
     * the earlier state was.
     */
    @Override
    public Observable<Boolean> disconnect() {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("start close port"));
        PrinterManager2.getInstance().disconnect();
        return Observable.just(true);
    }

    @Override
    public Boolean isConnected() {
        return PrinterManager2.getInstance().isConnected();
    }

    /**
     * A target whose display name, used as the device address, is empty fails before any check
     * runs. If the checks report false, this emits false without connecting, and otherwise the
     * stream stays open until ConnectCallback emits true or an error.
     */
    @Override
    public Observable<Boolean> connect(PrintTarget target) {
        super.connect(target);
        if (TextUtils.isEmpty(target.getDisplayName(port.getContext()))) {
            return Observable.error(new PrintException("Mac is empty"));
        }
        return checkPrinter().flatMap(checksPassed -> {
            if ((Boolean) checksPassed) {
                return Observable.create(emitter -> {
                    PrinterConfig config = new PrinterConfig.PrinterBuilder()
                            .setContext(port.getContext())
                            .setConnectionType(connectionType)
                            .setAddress(target.getDisplayName(port.getContext()))
                            .setPrintLanguage(target.getConnType())
                            .setCallback(new ConnectCallback(BluetoothPrinter.this, emitter))
                            .build();
                    // This returns immediately because PrinterManager2 opens the port on a queued
                    // task, and the emitter is finished later by ConnectCallback.
                    PrinterManager2.getInstance().connect(config);
                });
            } else {
                return Observable.just(false);
            }
        });
    }

    /**
     * Emits a map with mac, name, remark, model and command keys. An empty map means the checks
     * reported false, the user left the scanner without OK, or no data came back.
     */
    @Override
    public Observable<HashMap> chooseDevice() {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("start scan"));
        return checkPrinter().flatMap(checksPassed -> {
            if ((Boolean) checksPassed) {
                return Observable.create(emitter -> {
                    Intent request = new Intent(port.getContext(), BluetoothScannerActivity.class);
                    // BLE_BLUETOOTH selects the LOWER value, and every other type, including null,
                    // selects CLASSIC.
                    request.putExtra("EXTRAS_DEVICE", connectionType == ConnectionType.BLE_BLUETOOTH ?
                            "EXTRAS_DEVICE_LOWER" : "EXTRAS_DEVICE_CLASSIC");
                    port.getActivityLauncher().launchForResult(request, result -> {
                        // check result
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            final Intent resultIntent = result.getData();
                            if (resultIntent != null) {
                                final String deviceName = resultIntent.getStringExtra("EXTRAS_DEVICE_NAME");
                                final String deviceRemark = resultIntent.getStringExtra("EXTRAS_DEVICE_REMARK");
                                final String deviceMac = resultIntent.getStringExtra("EXTRAS_DEVICE_MAC");
                                final String deviceModel = resultIntent.getStringExtra("EXTRAS_DEVICE_MODEL");
                                // Falls back to -1 when the scanner put no command extra in the
                                // result.
                                final Integer deviceCommand = resultIntent.getIntExtra("EXTRAS_DEVICE_COMMAND", -1);
                                final HashMap data = new HashMap();
                                data.put("mac", deviceMac);
                                data.put("name", deviceName);
                                data.put("remark", deviceRemark);
                                data.put("model", deviceModel);
                                data.put("command", deviceCommand);
                                emitter.onNext(data);
                                emitter.onComplete();
                                return;
                            }
                        }
                        // Reached on a non-OK result or a null intent, so a cancelled scan still
                        // completes with an empty map rather than hanging.
                        emitter.onNext(new HashMap());
                        emitter.onComplete();
                    });
                });
            }
            // Checks that reported false give an empty map, but a check that errors, such as
            // disabled location, still propagates as an error.
            return Observable.just(new HashMap());
        });
    }

    /**
     * Stores the probed language on the live connection so that later queries without an explicit
     * language use it.
     */
    @Override
    public void onConnected() {
        if (PrinterManager2.getInstance().isConnected()) {
            PrintLanguage language = PrinterManager2.getInstance().detectCommandType();
            PrinterManager2.getInstance().getConnection().setLanguage(language);
        }
    }

    /**
     * The write runs eagerly when this method is called, not on subscription. Not being connected
     * yields false rather than an error, and only an exception from the transport becomes an
     * error.
     */
    @Override
    public Observable<Boolean> write(final byte[] bytes) {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("start write data: %s", bytes.length));
        boolean result = false;
        if (PrinterManager2.getInstance().isConnected()) {
            try {
                result = PrinterManager2.getInstance().write(bytes);
                SentryLogcatAdapter.i("BluetoothPrinter", String.format("write data result: %s", result));
            } catch (Exception e) {
                SentryLogcatAdapter.i("BluetoothPrinter", String.format("write data error: %s", e.toString()));
                return Observable.error(e);
            }
        } else {
            SentryLogcatAdapter.i("BluetoothPrinter", String.format("write data error: not connected"));
        }
        return Observable.just(result);
    }

    /**
     * When not yet granted, the stream waits for the requester to call
     * BluetoothPermissionCallback, which emits true or an error.
     */
    public final Observable checkPermissions() {
        return permissionGranted ? Observable.just(true) :
                Observable.create(emitter -> {
                    port.getPermissionRequester()
                            .withReason("蓝牙和附近的设备访问", "蓝牙打印")
                            .request(permissions, new BluetoothPermissionCallback(BluetoothPrinter.this, emitter));
                });
    }

    /**
     * Emits false with no adapter and true when it is already on. Otherwise it shows the system
     * enable dialog and lets EnableBluetoothCallback emit true on OK or an error on any other
     * result.
     */
    public final Observable checkAdapterEnabled() {
        if (adapter == null) {
            return Observable.just(false);
        }
        if (adapter.isEnabled()) {
            return Observable.just(true);
        }
        return Observable.create(emitter -> {
            final Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            port.getActivityLauncher().launchForResult(enable, new EnableBluetoothCallback(this, emitter));
        });
    }

    /**
     * When location is off, this opens the location settings screen and fails immediately without
     * awaiting that screen, so the caller has to retry after the user enables location.
     */
    public final Observable checkLocationEnabled() {
        final boolean enabled = ChannelUtils.isLocationEnabled(port.getContext());
        if (enabled) {
            return Observable.just(true);
        }
        final Intent enableLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        port.getActivityLauncher().startActivity(enableLocation);
        return Observable.error(new PrintException("请打开位置服务"));
    }

    /**
     * A false from the permission step short-circuits the chain. For example, false becomes
     * just(false) here, onEnableChecked then returns just(false) without checking the adapter, and
     * the final step passes false on.
     */
    public final ObservableSource onPermissionResult(Boolean result) {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("check permission result: %s", result));
        if (!result) {
            return Observable.just(false);
        }
        return checkAdapterEnabled();
    }

    public final ObservableSource onEnableChecked(Boolean result) {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("check enable result: %s", result));
        if (!result) {
            return Observable.just(false);
        }
        return checkLocationEnabled();
    }

    /**
     * The last step only logs and forwards the value.
     */
    public static ObservableSource checkLocationResult(Boolean result) {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("check location result: %s", result));
        return Observable.just(result);
    }

    /**
     * Example: permission already granted and the adapter off with the user accepting gives true,
     * then true, then the location check. If location is off, the whole chain ends in an error
     * instead of false.
     */
    public final Observable checkPrinter() {
        SentryLogcatAdapter.i("BluetoothPrinter", String.format("start check printer"));
        return checkPermissions()
                .flatMap(result -> onPermissionResult((Boolean) result))
                .flatMap(result -> onEnableChecked((Boolean) result))
                .flatMap(result -> checkLocationResult((Boolean) result));
    }

    /**
     * A static setter through which BluetoothPermissionCallback records the grant.
     */
    public static void setPermissionGranted(BluetoothPrinter printer, boolean granted) {
        printer.permissionGranted = granted;
    }
}
