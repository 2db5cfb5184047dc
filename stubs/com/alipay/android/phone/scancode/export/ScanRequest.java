// Stand-in for Alipay mPaaS scan (a vendor scanner SDK, not served): the options of a scan.
package com.alipay.android.phone.scancode.export;

public class ScanRequest {
    public boolean enableAI;
    public boolean notSupportAlbum;

    public void setEnableAI(boolean enableAI) {
        this.enableAI = enableAI;
    }

    public void setNotSupportAlbum(boolean notSupportAlbum) {
        this.notSupportAlbum = notSupportAlbum;
    }
}
