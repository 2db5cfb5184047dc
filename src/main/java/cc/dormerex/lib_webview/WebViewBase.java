/*
 * Abstract base type that declares no members of its own.
 */
package cc.dormerex.lib_webview;

public abstract class WebViewBase {
}
