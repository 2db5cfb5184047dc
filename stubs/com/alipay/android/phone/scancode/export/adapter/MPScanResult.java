// Stand-in for Alipay mPaaS scan (a vendor scanner SDK, not served): the code a scan read.
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanResult {
    private final String text;

    public MPScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
