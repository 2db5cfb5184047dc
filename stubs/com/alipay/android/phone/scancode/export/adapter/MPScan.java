// Stand-in for Alipay mPaaS scan (a vendor scanner SDK, not served): opens the stand-in scanner
// screen, which answers the callback.
package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Intent;

import com.alipay.android.phone.scancode.export.ScanRequest;

public class MPScan {
    public static void startMPaasScanFullScreenActivity(Activity activity, ScanRequest request, MPScanCallbackAdapter callback) {
        ScanActivity.callback = callback;
        activity.startActivity(new Intent(activity, ScanActivity.class));
    }
}
