/*
 * Callback contract through which a web view host reports page, error, console and render-process
 * events. Subclasses must implement the three abstract methods and may override any of the others.
 */
package cc.dormerex.lib_webview;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

/**
 * Subclasses must implement render process loss, its recovery and console messages. The other callbacks do
 * nothing by default.
 */
public abstract class WebViewCallback {

    public abstract void onRenderProcessRecovered(WebView webView, boolean didCrash, String strategy, boolean recreated, String error);

    public abstract void onRenderProcessGone(WebView webView, boolean didCrash);

    public abstract void onConsoleMessage(ConsoleMessage consoleMessage);

    public void onPageStarted(WebView view) {}

    public void onPageFinished(WebView view) {}

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

    public void onReceivedResourceError(WebView view, WebResourceRequest request, WebResourceError error) {}

    public void onPageProgress(WebView view) {}

    /**
     * HTTP error responses are forwarded to onPageProgress, so a subclass overriding only
     * onPageProgress also sees them. An override of this method that doesn't call super loses that
     * forwarding.
     */
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        onPageProgress(view);
    }
}
