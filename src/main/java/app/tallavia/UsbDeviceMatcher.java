/*
 * Holds a vendor and product id pair and tests whether a USB device has exactly both ids; a null
 * device never matches.
 */
package app.tallavia;

import android.hardware.usb.UsbDevice;

/**
 * USB设备匹配器
 * 根据产品VID和PID匹配USB设备
 */
public class UsbDeviceMatcher {
    public int vendorId;
    public int productId;

    public UsbDeviceMatcher(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * 检查USB设备是否匹配
     */
    public boolean matches(UsbDevice device) {
        if (device == null) {
            return false;
        }
        return device.getVendorId() == vendorId && device.getProductId() == productId;
    }
}
