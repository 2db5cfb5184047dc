/*
 * Printer platforms; PrinterFactory keys its cache and builds one handler for each value.
 */
package cc.dormerex.lib_print.model;

/**
 * 打印机平台
 */
public enum PrinterPlatform {
    GP_BLUETOOTH,
    PT_BLUETOOTH,
    WIFI,
    SUNMI
}
