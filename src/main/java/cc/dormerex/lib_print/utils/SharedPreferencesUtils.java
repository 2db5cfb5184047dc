/*
 * Stores and reads two printer MAC addresses in preferences through PrefsUtil, using the
 * application held by PrinterHelper as the context.
 */
package cc.dormerex.lib_print.utils;

import cc.dormerex.lib_print.PrinterHelper;

import util.PrefsUtil;

public class SharedPreferencesUtils {
    private static final String STORAGE_KEY = "SP";
    private static final String BLE_MAC = "BLE_MAC";
    private static final String PT_MAC = "PT_MAC";

    /**
     * 保存蓝牙打印机mac地址
     */
    public static void writeMac(String mac) {
        // Without an application the write is silently dropped and the matching getter returns an
        // empty string, which is also the default when no address was saved.
        if (PrinterHelper.getApplication() == null) return;
        PrefsUtil.put(PrinterHelper.getApplication(), BLE_MAC, mac);
    }

    public static String getMac() {
        if (PrinterHelper.getApplication() == null) return "";
        return PrefsUtil.get(PrinterHelper.getApplication(), BLE_MAC, "");
    }

    /**
     * 保存PT打印机mac地址
     */
    public static void writePtMac(String mac) {
        if (PrinterHelper.getApplication() == null) return;
        PrefsUtil.put(PrinterHelper.getApplication(), PT_MAC, mac);
    }

    public static String getPtMac() {
        if (PrinterHelper.getApplication() == null) return "";
        return PrefsUtil.get(PrinterHelper.getApplication(), PT_MAC, "");
    }
}
