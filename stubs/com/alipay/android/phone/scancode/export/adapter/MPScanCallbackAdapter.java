// Stand-in for Alipay mPaaS scan (a vendor scanner SDK, not served): what a scan answers. A
// callback returns true when it handled the outcome (and closed the scanner screen).
package com.alipay.android.phone.scancode.export.adapter;

import android.content.Context;

public abstract class MPScanCallbackAdapter {
    public boolean onScanFinish(Context context, MPScanResult result, MPScanStarter starter) {
        return false;
    }

    public boolean onScanError(Context context, MPScanError error) {
        return false;
    }

    public boolean onScanCancel(Context context) {
        return false;
    }
}
