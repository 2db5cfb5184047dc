/*
 * WebView engine choices, saved by constant name through UpdatePrefs, with UNKNOWN as the
 * fallback.
 */
package app.update;

public enum WebViewKernel {
    WEBKIT, TBS, UNKNOWN
}
