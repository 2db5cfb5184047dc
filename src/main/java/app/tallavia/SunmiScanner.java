/*
 * Manages a shared binding to the Sunmi scanner AIDL service, using static state guarded by a
 * single lock. Callers call init first, which stores the application context, counts the caller
 * and creates one ServiceConnection. bindService then starts the bind, and the connection
 * callbacks set or clear the service proxy and send connect or disconnect broadcasts. startScan
 * and stopScan forward to the proxy only while it is set. unbindService lowers the count and, once
 * it reaches zero, stops any scan, unbinds and resets the count.
 */
package app.tallavia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.update.EnvUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import scanner.IScanInterface;

/**
 * Sunmi扫码枪管理类
 *
 * 功能：
 * 1. 绑定/解绑商米扫码服务
 * 2. 启动/停止扫描
 * 3. 引用计数管理服务绑定
 */
public abstract class SunmiScanner {
    private static final String TAG = "SunmiScanner";
    /**
     * Not assigned anywhere in this class; while false, bindService, startScan, stopScan and
     * unbindService return early, and init creates no ServiceConnection.
     */
    public static boolean aidlAvailable = true;

    public static Context appContext;
    public static IScanInterface scannerService;
    public static ServiceConnection serviceConnection;
    /**
     * Number of init calls not yet matched by unbindService; bindService only logs it, and it
     * decides only when the unbind happens.
     */
    public static int refCount = 0;
    /**
     * Guards every mutable static here, including inside the connection callbacks, which the
     * system delivers on the main thread.
     */
    public static final Object lock = new Object();

    public static void notifyConnected() {
        sendConnectedBroadcast();
    }

    public static void notifyDisconnected() {
        sendDisconnectedBroadcast();
    }

    /**
     * 绑定Sunmi扫描服务
     */
    public static void bindService() {
        // Each check returns early with a log, in this order: device type, AIDL flag, context,
        // existing connection, connection object.
        synchronized (lock) {

            // 检查是否是Sunmi设备
            if (!EnvUtils.isSunmiDevice()) {
                SentryLogcatAdapter.d(TAG, "Not Sunmi device, bindService skipped");
                return;
            }

            // 检查AIDL是否可用
            if (!aidlAvailable) {
                SentryLogcatAdapter.w(TAG, "Sunmi scanner AIDL not available, bindService skipped");
                return;
            }

            // 验证appContext有效性
            if (appContext == null) {
                SentryLogcatAdapter.e(TAG, "Application context is null, cannot bind service");
                return;
            }

            // 如果已经连接，直接返回
            if (scannerService != null) {
                SentryLogcatAdapter.d(TAG, "Service already connected, bindService skipped");
                return;
            }

            // 如果ServiceConnection为空，记录错误
            if (serviceConnection == null) {
                SentryLogcatAdapter.e(TAG, "ServiceConnection is null, cannot bind service");
                return;
            }

            // 绑定服务
            try {
                Intent intent = new Intent();
                intent.setPackage("com.sunmi.scanner");
                intent.setAction("com.sunmi.scanner.IScanInterface");
                // The explicit package and action target the scanner service app, and
                // BIND_AUTO_CREATE starts the service if needed. A true result only means the bind
                // was accepted; scannerService stays null until onServiceConnected runs
                // asynchronously.
                boolean isRefresh = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                SentryLogcatAdapter.d(TAG, "Service bind attempted, result: " + isRefresh + ", reference count: " + refCount);
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error binding scanner service", e);
            }
        }
    }

    /**
     * 初始化Sunmi扫描管理器
     *
     * @param context 应用上下文
     */
    public static void init(Context context) {
        synchronized (lock) {

            // 检查是否是Sunmi设备
            if (!EnvUtils.isSunmiDevice()) {
                SentryLogcatAdapter.d(TAG, "Not Sunmi device, initialization skipped");
                return;
            }

            // 验证context有效性
            if (!isValidContext(context)) {
                SentryLogcatAdapter.e(TAG, "Invalid context provided");
                return;
            }

            // 保存应用上下文
            Context application = context.getApplicationContext();
            // Only the first valid context is kept; later calls still raise the count but cannot
            // replace it.
            if (appContext == null) {
                appContext = application;
                SentryLogcatAdapter.d(TAG, "Application context initialized");
            }

            // Counted even when AIDL is unavailable, which stays balanced because unbindService
            // decrements before checking the flag.
            refCount++;
            SentryLogcatAdapter.d(TAG, "Initialize called, reference count: " + refCount);

            // 创建ServiceConnection（只创建一次）
            if (serviceConnection == null && aidlAvailable) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        synchronized (lock) {
                            try {
                                // Stub.asInterface wraps the binder in a proxy for the remote
                                // interface, or returns the local object when the service runs in
                                // this process.
                                scannerService = IScanInterface.Stub.asInterface(binder);
                                SentryLogcatAdapter.i(TAG, "Scanner Service Connected! Reference count: " + refCount);
                                notifyConnected();
                            } catch (Exception e) {
                                SentryLogcatAdapter.e(TAG, "Error connecting to scanner service", e);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (lock) {
                            SentryLogcatAdapter.e(TAG, "Scanner Service Disconnected!");
                            // Runs when the service process goes away; the binding itself stays
                            // registered, so the system may reconnect and call onServiceConnected
                            // again.
                            scannerService = null;
                            notifyDisconnected();
                        }
                    }
                };
                SentryLogcatAdapter.d(TAG, "ServiceConnection created");
            }
        }
    }

    /**
     * 检查 AIDL 是否可用
     */
    public static boolean isAidlAvailable() {
        return aidlAvailable;
    }

    /**
     * 检查扫描服务是否已连接
     */
    public static boolean isConnected() {
        synchronized (lock) {
            // A pending bind, or a service that has dropped, reports false.
            return scannerService != null && aidlAvailable;
        }
    }

    /**
     * 验证Context是否有效
     */
    public static boolean isValidContext(Context context) {
        if (context == null) {
            SentryLogcatAdapter.e(TAG, "Context is null");
            return false;
        }
        try {
            // Called only to see whether it throws; the result is discarded.
            context.getApplicationContext();
            return true;
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Invalid context", e);
            return false;
        }
    }

    /**
     * 发送设备连接广播
     */
    public static void sendConnectedBroadcast() {
        if (appContext == null) return;
        Intent intent = new Intent("cc.dormerex.secretary.SCANNER_DEVICE_CONNECTED");
        intent.putExtra("deviceType", "sunmi");
        intent.putExtra("connected", true);
        intent.putExtra("deviceName", "Sunmi Scanner");
        appContext.sendBroadcast(intent);
        SentryLogcatAdapter.d(TAG, "Sunmi device connected broadcast sent");
    }

    /**
     * 发送设备断开广播
     */
    public static void sendDisconnectedBroadcast() {
        if (appContext == null) return;
        Intent intent = new Intent("cc.dormerex.secretary.SCANNER_DEVICE_DISCONNECTED");
        intent.putExtra("deviceType", "sunmi");
        intent.putExtra("connected", false);
        appContext.sendBroadcast(intent);
        SentryLogcatAdapter.d(TAG, "Sunmi device disconnected broadcast sent");
    }

    /**
     * 启动扫描
     * 必须已初始化并绑定服务
     */
    public static void startScan() {
        synchronized (lock) {

            // Unlike bindService, the AIDL flag is checked before the device type; either way a
            // non-Sunmi device or a missing proxy only logs.
            if (!aidlAvailable) {
                SentryLogcatAdapter.w(TAG, "Sunmi scanner AIDL not available, startScan skipped");
                return;
            }

            // 检查是否是Sunmi设备
            if (!EnvUtils.isSunmiDevice()) {
                SentryLogcatAdapter.d(TAG, "Not Sunmi device, startScan skipped");
                return;
            }

            if (scannerService == null) {
                SentryLogcatAdapter.w(TAG, "Scanner service not connected, cannot start scan. Consider calling bindService() first.");
                return;
            }

            try {
                // The remote call is made while the lock is held, so other callers of this class
                // wait until it returns or throws.
                scannerService.scan();
                SentryLogcatAdapter.d(TAG, "Started Sunmi scan");
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error starting scan", e);
            }
        }
    }

    /**
     * 停止扫描
     */
    public static void stopScan() {
        synchronized (lock) {

            if (!aidlAvailable) {
                SentryLogcatAdapter.w(TAG, "Sunmi scanner AIDL not available, stopScan skipped");
                return;
            }

            if (scannerService == null) {
                SentryLogcatAdapter.w(TAG, "Scanner service not connected, cannot stop scan");
                return;
            }

            try {
                scannerService.stop();
                SentryLogcatAdapter.d(TAG, "Stopped Sunmi scan");
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "Error stopping scan", e);
            }
        }
    }

    /**
     * 释放资源（由外部调用）
     * 引用计数减一，降到 0 及以下时解绑服务
     */
    public static void unbindService() {
        synchronized (lock) {
            // Decremented before any check, so each call releases one init even when AIDL is off
            // or no unbind happens.
            refCount--;
            SentryLogcatAdapter.d(TAG, "UnbindService called, reference count: " + refCount);

            if (!aidlAvailable) {
                SentryLogcatAdapter.w(TAG, "Sunmi scanner AIDL not available, unbindService skipped");
                return;
            }

            // Unbinds only on the last release: after two init calls, the first unbindService
            // leaves refCount at 1 and the service bound, and the second drops it to 0 and
            // unbinds.
            if (refCount <= 0) {
                try {

                    // Without a connection or context nothing was ever bound, so only the count
                    // reset below applies.
                    if (serviceConnection != null && appContext != null) {
                        // 解绑服务
                        // 如果正在扫描，先停止扫描
                        if (scannerService != null) {
                            // A failed stop is logged, and the unbind still goes ahead.
                            try {
                                scannerService.stop();
                                SentryLogcatAdapter.d(TAG, "Scan stopped before unbind");
                            } catch (Exception e) {
                                SentryLogcatAdapter.e(TAG, "Error stopping scan before unbind", e);
                            }
                        }

                        // 解绑服务但不销毁ServiceConnection
                        appContext.unbindService(serviceConnection);
                        // Cleared here because an unbind requested by the client does not trigger
                        // onServiceDisconnected.
                        scannerService = null;
                        SentryLogcatAdapter.d(TAG, "Service unbound successfully");
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e(TAG, "Error unbinding scanner service", e);
                } finally {
                    // Reset even when unbinding threw, and extra calls are clamped: a third
                    // unbindService after two init calls would reach -1, which this sets back to
                    // 0.
                    refCount = 0;
                }
            }
        }
    }
}
