// Stand-in for Alipay mPaaS scan (a vendor scanner SDK, not served): the scanner screen handed to
// onScanFinish.
package com.alipay.android.phone.scancode.export.adapter;

public interface MPScanStarter {
}
