/*
 * Handles a USB attach intent by logging the device and initialising TallaViaManager with the
 * application context. It starts a connection only when none exists, then closes without showing
 * any UI.
 */
package cc.dormerex.secretary.usb;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import io.sentry.android.core.SentryLogcatAdapter;

import app.tallavia.TallaViaManager;

/**
 * USB 设备接入时的入口 Activity：交给 TallaViaManager 完成连接后立即结束。
 *
 * 当扫描枪已连接（TallaViaManager.isConnected() == true）时，本 Activity
 * 不会重复连接，但仍会立即 finish。
 */
public class UsbEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 记录本次触发的设备
        Intent src = getIntent();
        // getParcelableExtra may return null. The device is used only for the log line.
        UsbDevice device = src != null
                ? src.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                : null;
        SentryLogcatAdapter.d("UsbEntryActivity",
                "USB_DEVICE_ATTACHED dispatched, device="
                        + (device != null ? device.getDeviceName() : "null"));

        // 用 ApplicationContext 初始化
        TallaViaManager.initialize(getApplicationContext());
        // Checking isConnected keeps a repeated attach event from starting another connection
        // attempt.
        if (!TallaViaManager.isConnected()) {
            TallaViaManager.findAndConnect();
        } else {
            SentryLogcatAdapter.d("UsbEntryActivity",
                    "USB scanner already connected, no reconnect");
        }

        // 立即结束自身
        finish();
        // 禁用进/出动画
        overridePendingTransition(0, 0);
    }
}
