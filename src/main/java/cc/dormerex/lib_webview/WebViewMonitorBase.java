/*
 * Abstract class with no members, so subclasses inherit nothing from it.
 */
package cc.dormerex.lib_webview;

public abstract class WebViewMonitorBase {
}
