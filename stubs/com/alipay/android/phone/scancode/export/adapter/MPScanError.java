// Stand-in for Alipay mPaaS scan (a vendor scanner SDK, not served): why a scan failed.
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanError {
    public final String msg;

    public MPScanError(String msg) {
        this.msg = msg;
    }
}
