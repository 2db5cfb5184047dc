/*
 * Print job outcome: success carries nothing, failure carries a message.
 */
package cc.dormerex.lib_print.callback;

/**
 * The outcome of one print job of a PrinterHandler.
 */
public interface PrinterPrintCallback {
    void onPrintSuccess();

    void onPrintFail(String msg);
}
