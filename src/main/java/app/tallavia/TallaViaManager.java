/*
 * Connects the app to a USB serial barcode scanner and turns each chunk of bytes it sends into an
 * app-local scan-result broadcast. initialize registers usbReceiver for permission, attach and
 * detach events, creates a single-thread executor and calls findAndConnect. findAndConnect either
 * opens a matching device that already has permission or requests permission, and the answer comes
 * back through usbReceiver. openSerialConnection opens the first port at 9600/8/N/1 and wraps it
 * in a SerialIoManager whose data flows through onSerialData and dispatchData onto the executor
 * and out via broadcastScanResult. All state is static and shared, and most changes happen under
 * one lock; initialize and release are reference-counted so resources exist from the first
 * initialize until the release that brings the count to zero.
 */
package app.tallavia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import serialio.SerialIoManager;

/**
 * USB 扫码管理器
 * 支持 CDC 类和自定义类 USB 扫码枪设备
 */
public abstract class TallaViaManager {

    /** CDC 设备 VID/PID 匹配对（可扩展多个） */
    public static final UsbDeviceMatcher[] supportedVendors = {
            new UsbDeviceMatcher(0x1eab, 0x2406),
            new UsbDeviceMatcher(0x1eab, 0x2406)
    };


    /**
     * Number of initialize calls not yet matched by release; each valid initialize adds one, and
     * release tears everything down once it falls to zero or below, then resets it to 0.
     */
    public static int referenceCount = 0;
    // ==================== 属性部分 ====================
    public static UsbManager usbManager;
    /**
     * Driver picked by findAndConnect or the permission branch of usbReceiver;
     * openSerialConnection opens its device and uses its first port.
     */
    public static UsbSerialDriver usbSerialDriver;
    /**
     * Target device, set before permission is granted as well, so non-null does not mean
     * connected; disconnect leaves it set and only release clears it.
     */
    public static UsbDevice usbDevice;
    /**
     * Non-null from the moment openSerialConnection picks a port until disconnect or a failed open
     * clears it; findAndConnect, isReady, isConnected and disconnect all treat it as the connected
     * flag.
     */
    public static UsbSerialPort usbSerialPort;
    /**
     * Created per successful open; stopScanning only stops it, and disconnect is what drops the
     * reference so the next open builds a new one.
     */
    public static SerialIoManager serialIoManager;
    /**
     * Single thread, so scan results are broadcast one at a time in arrival order and off the
     * serial IO thread; exists between initialize and release.
     */
    public static ExecutorService executor;
    /**
     * Application context; non-null means the manager is initialized, and broadcasts are skipped
     * while it is null.
     */
    public static Context appContext;
    /**
     * Handed to requestPermission; the system answers by sending it, which reaches usbReceiver as
     * the permission action.
     */
    public static PendingIntent permissionIntent;
    /**
     * Single monitor guarding connect, disconnect, initialize, release and the scanning start and
     * stop; Java monitors are reentrant, so the nested calls between these methods under it do not
     * deadlock.
     */
    public static final Object lock = new Object();
    /**
     * Gate read by dispatchData on the IO thread without taking the lock, hence atomic.
     */
    public static final AtomicBoolean scanning = new AtomicBoolean(false);
    // ==================== 方法部分 ====================

    public static UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public static Object getLock() {
        return lock;
    }

    public static void setUsbDevice(UsbDevice device) {
        usbDevice = device;
    }

    public static void setUsbSerialDriver(UsbSerialDriver driver) {
        usbSerialDriver = driver;
    }

    /**
     * Called from usbReceiver while the lock is held; relies on usbDevice and usbSerialDriver
     * already being set.
     */
    public static boolean connectDevice() {
        return openSerialConnection();
    }

    public static boolean isSupportedDevice(android.hardware.usb.UsbDevice device) {
        return matchesScannerDevice(device);
    }

    /**
     * Entry point for bytes from the SerialIoManager listener; runs on the IO thread.
     */
    public static void onSerialData(byte[] data) {
        dispatchData(data);
    }

    public static UsbManager getUsbManager() {
        return usbManager;
    }

    // ==================== USB 广播接收器 ====================
    public static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Three actions reach here: the permission answer for permissionIntent, and system
            // attach and detach events, all registered in initialize.
            String action = intent.getAction();

            if ("cc.dormerex.secretary.USB_PERMISSION".equals(action)) {
                // Taking the lock keeps the saved-device checks and the connect in step with
                // findAndConnect and disconnect running on other threads.
                synchronized (getLock()) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    SentryLogcatAdapter.d("TallaVia",
                            "USB permission result: granted=" + granted
                                    + ", device=" + (device != null ? device.getDeviceName() : "null")
                                    + ", current usbDevice=" + (getUsbDevice() != null ? getUsbDevice().getDeviceName() : "null")
                    );

                    // Four cases depending on whether the intent carries a device and whether one
                    // was saved; devices are compared by VID and PID only, so another unit of the
                    // same model counts as the target.
                    if (granted) {
                        // 权限授予后检查设备是否匹配
                        if (device != null && getUsbDevice() != null) {
                            // 检查是否是同一个设备
                            if (device.getVendorId() == getUsbDevice().getVendorId() &&
                                    device.getProductId() == getUsbDevice().getProductId()) {
                                SentryLogcatAdapter.d("TallaVia", "USB permission granted for target device, connecting...");
                                connectDevice();
                            } else {
                                SentryLogcatAdapter.w("TallaVia", "Permission granted for different device, ignored");
                            }
                        } else if (device == null && getUsbDevice() != null) {
                            // 有时device为null，但usbDevice已保存
                            SentryLogcatAdapter.w("TallaVia", "Permission granted but device in intent is null, using saved usbDevice reference");
                            // Connects with the saved device and driver from the earlier
                            // findAndConnect that requested permission.
                            connectDevice();
                        } else if (device != null && getUsbDevice() == null) {
                            // 未保存设备，尝试重新获取设备列表
                            SentryLogcatAdapter.d("TallaVia", "Permission granted but usbDevice is null, scanning for device...");
                            // Nothing saved, so the drivers are probed again and the first one
                            // whose device has the same VID and PID is used; if none matches,
                            // nothing connects and nothing is logged.
                            for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber()
                                    .findAllDrivers(getUsbManager())) {
                                UsbDevice dev = driver.getDevice();
                                if (dev.getVendorId() == device.getVendorId() &&
                                        dev.getProductId() == device.getProductId()) {
                                    setUsbSerialDriver(driver);
                                    setUsbDevice(dev);
                                    SentryLogcatAdapter.d("TallaVia", "Found matching device in driver list");
                                    connectDevice();
                                    break;
                                }
                            }
                        } else {
                            SentryLogcatAdapter.e("TallaVia", "Permission granted but both device and usbDevice are null");
                        }
                    } else {
                        // A denial only logs; usbDevice and usbSerialDriver stay set, and a later
                        // findAndConnect will request permission again.
                        SentryLogcatAdapter.w("TallaVia", "USB permission denied for device: " +
                                (device != null ? device.getDeviceName() : (getUsbDevice() != null ? getUsbDevice().getDeviceName() : "unknown")));
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only supported devices start a connection; findAndConnect returns straight away
                // if a port is already open.
                if (device != null && isSupportedDevice(device)) {
                    SentryLogcatAdapter.d("TallaVia", "USB scanner attached: " + device.getDeviceName());
                    findAndConnect();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // A detach matching the saved device's VID and PID disconnects, and so does
                    // the detach of any other supported device, so unplugging any scanner closes
                    // the current port.
                    if (getUsbDevice() != null &&
                            device.getVendorId() == getUsbDevice().getVendorId() &&
                            device.getProductId() == getUsbDevice().getProductId()) {
                        SentryLogcatAdapter.d("TallaVia", "USB scanner detached: " + device.getDeviceName());
                        disconnect();
                    } else if (isSupportedDevice(device)) {
                        // 尝试断开所有支持的设备
                        SentryLogcatAdapter.d("TallaVia", "Supported scanner detached: " + device.getDeviceName());
                        disconnect();
                    }
                }
            }
        }
    };

    public static boolean findAndConnect() {
        // Returns true only when a port is already open or openSerialConnection succeeds; false
        // means failure or that a permission request is pending. For example, a matching scanner
        // without permission gets a request and false, then usbReceiver connects it once the user
        // allows it.
        synchronized (getLock()) {
            // Already-open port short-circuits, so repeated attach events and initialize calls do
            // not reopen it.
            if (usbSerialPort != null && usbDevice != null) {
                SentryLogcatAdapter.i("TallaVia", "USB scanner already connected, skip reconnect");
                return true;
            }

            if (usbManager == null) {
                SentryLogcatAdapter.e("TallaVia", "USB Manager not initialized");
                return false;
            }
            SentryLogcatAdapter.i("TallaVia", "Start USB scanner connection process");
            // 1. 先检查所有 USB 设备（包括已授权的）
            Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
            SentryLogcatAdapter.d("TallaVia", "Total USB devices in list: " + deviceList.size());

            // 检查是否有已授权的目标设备
            for (UsbDevice device : deviceList.values()) {
                // First pass: a matching device that already has permission is paired with its
                // driver by device name, since the prober builds its own device objects, and the
                // first such pair is opened.
                if (matchesScannerDevice(device)) {
                    boolean hasPermission = usbManager.hasPermission(device);
                    SentryLogcatAdapter.d("TallaVia", "Device in list: " + device.getDeviceName() +
                            " (VID:0x" + String.format("%04X", device.getVendorId()) +
                            " PID:0x" + String.format("%04X", device.getProductId()) +
                            ") hasPermission=" + hasPermission +
                            ", serial=" + getDeviceSerial(device));

                    if (hasPermission) {
                        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
                            if (driver.getDevice().getDeviceName().equals(device.getDeviceName())) {
                                usbSerialDriver = driver;
                                usbDevice = device;
                                SentryLogcatAdapter.i("TallaVia", "Using authorized device: " + device.getDeviceName());
                                return openSerialConnection();
                            }
                        }
                    }
                }
            }

            // 2. 查找未授权的目标设备
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            SentryLogcatAdapter.d("TallaVia", "Found " + availableDrivers.size() + " USB serial drivers (permission not yet granted)");

            for (UsbSerialDriver driver : availableDrivers) {
                UsbDevice device = driver.getDevice();
                if (matchesScannerDevice(device)) {
                    usbSerialDriver = driver;
                    usbDevice = device;

                    SentryLogcatAdapter.i("TallaVia", "Found supported scanner: " + device.getDeviceName() +
                            " (VID:0x" + String.format("%04X", device.getVendorId()) +
                            " PID:0x" + String.format("%04X", device.getProductId()) + ")");

                    // 请求权限
                    SentryLogcatAdapter.d("TallaVia", "Requesting USB permission...");
                    usbManager.requestPermission(device, permissionIntent);
                    // False here only means the answer has not arrived yet.
                    return false; // 等待权限回复
                }
            }

            SentryLogcatAdapter.w("TallaVia", "No supported scanner found (permissionGranted=false)");
            return false;
        }
    }

    /**
     * 打开串口连接
     */
    public static boolean openSerialConnection() {
        // Not locked itself; findAndConnect and usbReceiver call it with the lock held.
        if (usbDevice == null || usbManager == null || usbSerialDriver == null) {
            return false;
        }

        try {
            SentryLogcatAdapter.i("TallaVia", "Opening device, serial=" + getDeviceSerial(usbDevice));
            // Opens the driver's device, which both assignment paths set to the same device as
            // usbDevice; null means the open was refused.
            UsbDeviceConnection connection = usbManager.openDevice(usbSerialDriver.getDevice());
            if (connection == null) {
                SentryLogcatAdapter.w("TallaVia", "Open Usb device error");
                return false;
            }
            List<UsbSerialPort> ports = usbSerialDriver.getPorts();

            // No ports: the just-opened connection is closed so the device is not left held.
            if (ports.isEmpty()) {
                SentryLogcatAdapter.w("TallaVia", "No serial ports available");
                connection.close();
                return false;
            }

            // Only the first port is used; any further ports on the device are ignored.
            usbSerialPort = ports.get(0); // 使用第一个端口
            usbSerialPort.open(connection);
            SentryLogcatAdapter.i("TallaVia", "Opened serial port on device " + usbDevice.getDeviceName());

            // 设置串口参数（扫码枪通用参数）
            usbSerialPort.setParameters(9600, UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1,
                    UsbSerialPort.PARITY_NONE);
            // Control lines are raised after the 9600/8/N/1 line settings; the log line below
            // repeats these values, so keep both in step if they change.
            usbSerialPort.setDTR(true);
            usbSerialPort.setRTS(true);
            SentryLogcatAdapter.i("TallaVia", "Serial params set: 9600/8/N/1, DTR/RTS enabled");
            // 设置IO管理器
            serialIoManager = new SerialIoManager(usbSerialPort,
                    new SerialIoManager.SerialIoListener() {
                        @Override
                        public void onNewData(byte[] data) {
                            // Runs on the SerialIoManager thread; dispatchData moves the work onto
                            // the executor.
                            onSerialData(data);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Errors are only logged; the port stays open until disconnect runs.
                            SentryLogcatAdapter.e("TallaVia", "USB IO error", e);
                        }
                    });

            // Must follow the SerialIoManager assignment, because startScanning refuses to start
            // without one; it sets scanning before starting IO.
            startScanning();
            // Sent only after IO has started, so listeners that react to it will not miss data.
            broadcastConnected();
            SentryLogcatAdapter.i("TallaVia", "USB scanner connected successfully");
            return true;

        } catch (Exception e) {
            // Any failure while opening or configuring closes and clears the port and returns
            // false; usbDevice and usbSerialDriver stay set for a later attempt.
            SentryLogcatAdapter.e("TallaVia", "Error connecting to USB device", e);
            try {
                if (usbSerialPort != null) {
                    usbSerialPort.close();
                    usbSerialPort = null;
                }
            } catch (IOException ioException) {
                SentryLogcatAdapter.e("TallaVia", "Error closing port during cleanup", ioException);
            }
            usbSerialPort = null;
            return false;
        }
    }

    /**
     * 断开连接
     */
    public static void disconnect() {
        synchronized (getLock()) {
            // Captured before the port is cleared, so the disconnected broadcast goes out only
            // when a port existed; a second call sends nothing.
            boolean wasConnected = usbSerialPort != null;

            // 1. 停止扫描并释放 IO 管理器
            stopScanning();
            // stopScanning has already stopped it; dropping it here makes the next open create a
            // fresh one.
            if (serialIoManager != null) {
                serialIoManager.stop();
                serialIoManager = null;
            }
            // 2. 关闭串口连接
            if (usbSerialPort != null) {
                try {
                    usbSerialPort.close();
                    SentryLogcatAdapter.d("TallaVia", "USB scanner disconnected");
                } catch (IOException e) {
                    SentryLogcatAdapter.e("TallaVia", "Error disconnecting USB scanner", e);
                }
                usbSerialPort = null;
            }

            // 3. 之前已连接时才广播断开事件
            if (wasConnected) {
                broadcastDisconnected();
            }
        }
    }

    /**
     * 初始化扫码管理器
     */
    public static void initialize(Context context) {
        synchronized (getLock()) {
            // An invalid context returns before the reference count changes.
            if (!isValidContext(context)) {
                SentryLogcatAdapter.e("TallaVia", "Invalid context provided");
                return;
            }
            // 保存应用上下文，避免内存泄漏
            Context appContext2 = context.getApplicationContext();
            // Resources are built only while appContext is null, that is on the first call or
            // after a full release; later calls just count. The permission PendingIntent is
            // mutable on Android 12 and later because the system adds the device and grant extras
            // to it.
            if (appContext == null) {
                appContext = appContext2;
                // 只有第一次创建时才初始化所有资源
                usbManager = (UsbManager) appContext2.getSystemService(Context.USB_SERVICE);

                // 创建权限回调
                permissionIntent = PendingIntent.getBroadcast(appContext2, 0,
                        new Intent("cc.dormerex.secretary.USB_PERMISSION").setPackage(appContext2.getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                : PendingIntent.FLAG_UPDATE_CURRENT);

                // 注册 USB 广播接收器
                IntentFilter filter = new IntentFilter();
                // The permission action here has to match the intent behind permissionIntent, or
                // grants would never reach usbReceiver.
                filter.addAction("cc.dormerex.secretary.USB_PERMISSION");
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                try {
                    // Android 13 and later take an explicit export flag; not exported means other
                    // apps cannot send these actions to the receiver, while the system and this
                    // app's own pending intent still reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        appContext2.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        appContext2.registerReceiver(usbReceiver, filter);
                    }
                } catch (Exception e) {
                    // A failed registration is only printed; initialization carries on without
                    // attach, detach or permission events.
                    e.printStackTrace();
                }
                // 初始化线程池
                executor = Executors.newSingleThreadExecutor();
                SentryLogcatAdapter.d("TallaVia", "USB Scanner initialized");
                findAndConnect();
            }
            // Counted on every valid call, including ones that created nothing, so each must be
            // matched by one release.
            referenceCount++;
            SentryLogcatAdapter.d("TallaVia", "Initialize called, reference count: " + referenceCount);
        }
    }

    /**
     * 检查设备是否准备好
     */
    public static boolean isReady() {
        synchronized (getLock()) {
            // Unlike isConnected, this checks usbManager rather than usbDevice; both rely on
            // usbSerialPort being set.
            return usbManager != null && usbSerialPort != null;
        }
    }

    /**
     * 检查是否连接
     */
    public static boolean isConnected() {
        synchronized (getLock()) {
            return usbSerialPort != null && usbDevice != null;
        }
    }

    /**
     * 检查设备是否匹配
     */
    public static boolean matchesScannerDevice(UsbDevice device) {
        // Checks the fixed VID/PID list first, then falls back to interface classes; for example,
        // an unlisted device whose interface reports class 0x0A (CDC data) or 0x02
        // (communications) is accepted. Logs every device it checks, so findAndConnect produces
        // one entry per attached device.
        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        // 记录每个设备的详细信息，用于调试
        SentryLogcatAdapter.i("TallaVia",
                "Checking USB device: " +
                        "name=" + device.getDeviceName() +
                        ", product=" + device.getProductName() +
                        ", VID=0x" + Integer.toHexString(vendorId) +
                        ", PID=0x" + Integer.toHexString(productId) +
                        ", interfaces=" + device.getInterfaceCount() +
                        ", serial=" + getDeviceSerial(device));

        // 检查是否在支持的设备列表中
        for (UsbDeviceMatcher matcher : supportedVendors) {
            if (matcher.matches(device)) {
                SentryLogcatAdapter.d("TallaVia", "Device matched supported vendor list");
                return true;
            }
        }

        // 如果不在列表中，检查设备类别
        int interfaceCount = device.getInterfaceCount();
        if (interfaceCount > 0) {
            for (int i = 0; i < interfaceCount; i++) {
                int interfaceClass = device.getInterface(i).getInterfaceClass();
                SentryLogcatAdapter.d("TallaVia", "Interface[" + i + "] class: 0x" + Integer.toHexString(interfaceClass));

                if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA ||
                        interfaceClass == UsbConstants.USB_CLASS_COMM) {
                    SentryLogcatAdapter.d("TallaVia", "Found CDC-like interface (class=" + interfaceClass + "), supporting device");
                    return true;
                }
            }
        }

        SentryLogcatAdapter.w("TallaVia", "Device not supported: VID=0x" + Integer.toHexString(vendorId) + ", PID=0x" + Integer.toHexString(productId));
        return false;
    }

    /**
     * 验证上下文有效性
     */
    public static boolean isValidContext(Context context) {
        // Only rejects null or a context whose getApplicationContext throws; a null return is not
        // checked here.
        if (context == null) {
            SentryLogcatAdapter.e("TallaVia", "Context is null");
            return false;
        }

        try {
            context.getApplicationContext();
            return true;
        } catch (Exception e) {
            SentryLogcatAdapter.e("TallaVia", "Invalid context", e);
            return false;
        }
    }

    /**
     * 广播扫码结果
     */
    public static void broadcastScanResult(byte[] data) {
        // Uses the platform default charset; trim strips leading and trailing characters up to
        // U+0020, so "123\r\n" becomes "123" and a chunk of only whitespace is dropped. Each chunk
        // is treated as one whole barcode, with no buffering across reads.
        String barcode = new String(data).trim();
        SentryLogcatAdapter.d("TallaVia", "Received data: " + barcode);

        if (barcode.length() > 0) {
            Intent intent = new Intent("cc.dormerex.secretary.USB_SCAN_RESULT");
            intent.putExtra("data", barcode);
            intent.putExtra("source", "usb_cdc_scanner");
            intent.putExtra("type", "usb");

            // After release appContext is null and the result is dropped without logging.
            if (appContext != null) {
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
                SentryLogcatAdapter.d("TallaVia", "Scan result broadcasted: " + barcode);
            }
        }
    }

    /**
     * 分发数据
     */
    public static void dispatchData(byte[] data) {
        // Drops data while scanning is off, which includes bytes still in flight after
        // stopScanning.
        if (!scanning.get() || data == null || data.length == 0) {
            return;
        }
        // The byte array is passed to the executor as is; no copy is made here.
        executor.execute(() ->
                broadcastScanResult(data)
        );
    }

    /**
     * 释放资源
     */
    public static void release() {
        synchronized (getLock()) {
            referenceCount--;
            SentryLogcatAdapter.d("TallaVia", "Release called, reference count: " + referenceCount);
            // At zero or below so extra release calls still run the teardown; the count is then
            // reset to 0 so it never stays negative.
            if (referenceCount <= 0) {
                // 清理所有资源
                stopScanning(); // 停止扫描
                // disconnect stops scanning again, closes the port and sends the disconnected
                // broadcast if a port was open.
                disconnect();

                // Cleared here and not in disconnect, so a fresh initialize starts from a full
                // device search.
                usbDevice = null;
                usbSerialDriver = null;
                // 关闭线程池
                if (executor != null && !executor.isShutdown()) {
                    // shutdown lets already queued scan broadcasts finish but accepts no new work.
                    executor.shutdown();
                    executor = null;
                }
                // 取消注册广播接收器
                if (appContext != null) {
                    try {
                        // Throws if the receiver was never registered, such as after a failed
                        // registration in initialize, hence the catch.
                        appContext.unregisterReceiver(usbReceiver);
                    } catch (Exception e) {
                        SentryLogcatAdapter.e("TallaVia", "Error unregistering USB receiver", e);
                    }
                    // 允许再次初始化时重新创建资源
                    appContext = null;
                }
                // 重置引用计数
                referenceCount = 0;
                SentryLogcatAdapter.d("TallaVia", "USB Scanner resources released");
            }
        }
    }

    public static String getDeviceSerial(UsbDevice device) {
        // Reading the serial number needs permission on newer Android versions, so without it a
        // placeholder is returned instead of calling getSerialNumber; null or empty serials become
        // "empty".
        if (usbManager == null || !usbManager.hasPermission(device)) {
            return "no-permission";
        }

        try {
            String serial = device.getSerialNumber();
            return (serial != null && !serial.isEmpty()) ? serial : "empty";
        } catch (Exception e) {
            SentryLogcatAdapter.e("TallaVia", "Get serial failed", e);
            return "error";
        }
    }

    /**
     * 广播设备连接事件
     */
    public static void broadcastConnected() {
        // Needs usbDevice for the device name extra; returns without sending when either is
        // missing.
        if (appContext == null || usbDevice == null) return;

        // 发送设备连接广播
        Intent connectedIntent = new Intent("cc.dormerex.secretary.SCANNER_DEVICE_CONNECTED");
        connectedIntent.putExtra("deviceType", "usb_cdc");
        connectedIntent.putExtra("connected", true);
        connectedIntent.putExtra("deviceName", usbDevice.getDeviceName());
        connectedIntent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(connectedIntent);
        SentryLogcatAdapter.d("TallaVia", "Device connected broadcast sent");
    }

    /**
     * 广播设备断开事件
     */
    public static void broadcastDisconnected() {
        // Carries no device name, so it can still be sent after the device reference is gone.
        if (appContext == null) return;
        // 发送设备断开广播
        Intent disconnectedIntent = new Intent("cc.dormerex.secretary.SCANNER_DEVICE_DISCONNECTED");
        disconnectedIntent.putExtra("deviceType", "usb_cdc");
        disconnectedIntent.putExtra("connected", false);
        disconnectedIntent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(disconnectedIntent);
        SentryLogcatAdapter.d("TallaVia", "Device disconnected broadcast sent");
    }

    /**
     * 开始扫码
     */
    public static void startScanning() {
        synchronized (getLock()) {
            // A repeat call while the flag is set does nothing, so the IO manager is not started
            // twice.
            if (scanning.get()) {
                SentryLogcatAdapter.d("TallaVia", "Already scanning");
                return;
            }

            // 只有当设备已连接才启动 IO
            if (usbSerialPort != null && serialIoManager != null) {
                // The flag is set before IO starts so dispatchData does not drop the first bytes
                // read.
                scanning.set(true);
                serialIoManager.start();
                SentryLogcatAdapter.d("TallaVia", "Started USB scan");
            } else {
                SentryLogcatAdapter.w("TallaVia", "USB scanner not connected, cannot start scan");
            }
        }
    }

    /**
     * 停止扫码
     */
    public static void stopScanning() {
        synchronized (getLock()) {
            // Cleared first so dispatchData discards anything read while the IO manager is
            // stopping; the port itself stays open.
            scanning.set(false);
            // 停止 IO 管理器但保持串口连接
            if (serialIoManager != null) {
                serialIoManager.stop();
                // 保持 serialIoManager 引用，不置 null
            }
            SentryLogcatAdapter.d("TallaVia", "Stopped USB scan");
        }
    }
}
