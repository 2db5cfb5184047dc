/*
 * Forwards the SDK WebView's navigation, request and error callbacks to the shared WebViewHost.
 * URL overrides and request interception are decided by the host, and page, error and renderer
 * events go to every listener from getWebViewCallbacks(). Renderer loss is split by
 * didRenderCrash: a kill without a crash is answered by reloading the same view, while a crash
 * falls through to the superclass. In both cases listeners first hear that the process is gone,
 * then which recovery action was taken. The renderer helpers catch every Throwable, so no listener
 * or logging failure escapes into the WebView.
 */
package cc.dormerex.lib_webview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.List;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * The host is read again on every event, so callbacks and the interceptor are looked up fresh
     * each time rather than cached here.
     */
    public WebViewHost bridge;

    public BridgeWebViewClient(WebViewHost bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return this.bridge.shouldOverrideLoad(uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both overloads delegate to the same host check, so the decision for a URL does not
        // depend on which SDK callback fires; the legacy string form is parsed into a Uri first.
        return this.bridge.shouldOverrideLoad(Uri.parse(url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The host is told before any listener, so its own page-start handling runs ahead of
        // theirs.
        this.bridge.handlePageStarted();
        if (this.bridge.getWebViewCallbacks() != null) {
            for (WebViewCallback webViewCallback : this.bridge.getWebViewCallbacks()) {
                webViewCallback.onPageStarted(view);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Listeners hear about a finished page only when the view reports progress 100; a finish
        // reported at lower progress is dropped.
        if (this.bridge.getWebViewCallbacks() != null && view.getProgress() == 100) {
            for (WebViewCallback webViewCallback : this.bridge.getWebViewCallbacks()) {
                webViewCallback.onPageFinished(view);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Whatever the interceptor returns goes straight back to the WebView; a null response lets
        // the WebView load the resource itself.
        return this.bridge.getRequestInterceptor().shouldInterceptRequest(request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (this.bridge.getWebViewCallbacks() != null) {
            for (WebViewCallback webViewCallback : this.bridge.getWebViewCallbacks()) {
                webViewCallback.onReceivedResourceError(view, request, error);
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (this.bridge.getWebViewCallbacks() != null) {
            for (WebViewCallback webViewCallback : this.bridge.getWebViewCallbacks()) {
                webViewCallback.onReceivedHttpError(view, request, errorResponse);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (this.bridge.getWebViewCallbacks() != null) {
            for (WebViewCallback webViewCallback : this.bridge.getWebViewCallbacks()) {
                webViewCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    // A killed (not crashed) renderer is recovered by reloading; a crash goes to the default handling.
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A null detail, or a didCrash() call that throws, counts as not crashed and so selects
        // the reload path.
        boolean didCrash = didRenderCrash(detail);
        notifyRenderProcess(view, didCrash);
        if (!didCrash) {
            String reloadError = reloadAfterGone(view);
            // reloadAttempted is true only when reloadAfterGone returned an empty string, meaning
            // the reload call did not fail; returning true tells the WebView the loss was handled
            // here.
            notifyRenderRecovery(view, false, "reload", reloadError.isEmpty(), reloadError);
            return true;
        }
        // On a real crash, listeners get action "delegate_super" with no reload, and the
        // superclass decides the outcome.
        notifyRenderRecovery(view, true, "delegate_super", false, "didCrash=true");
        return super.onRenderProcessGone(view, detail);
    }

    public final boolean didRenderCrash(RenderProcessGoneDetail detail) {
        try {
            return detail != null && detail.didCrash();
        } catch (Throwable throwable) {
            logError("check render crash failed", throwable);
            return false;
        }
    }

    /**
     * Returns an empty string on success and a short error text otherwise, such as "webView=null"
     * or the exception's simple class name followed by its message.
     */
    public final String reloadAfterGone(WebView view) {
        try {
            if (view == null) {
                return "webView=null";
            }
            view.reload();
            return "";
        } catch (Throwable throwable) {
            logError("reload after render process gone failed", throwable);
            return throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
        }
    }

    public final void notifyRenderProcess(WebView view, boolean didCrash) {
        try {
            List<WebViewCallback> callbacks = this.bridge == null ? null : this.bridge.getWebViewCallbacks();
            if (callbacks == null) {
                return;
            }
            for (WebViewCallback callback : callbacks) {
                // Each listener runs in its own try, so one throwing listener does not stop the
                // rest from being notified.
                try {
                    callback.onRenderProcessGone(view, didCrash);
                } catch (Throwable throwable) {
                    logError("render listener failed", throwable);
                }
            }
        } catch (Throwable throwable) {
            logError("notify render process failed", throwable);
        }
    }

    public final void notifyRenderRecovery(WebView view, boolean didCrash, String action, boolean reloadAttempted, String reloadError) {
        try {
            List<WebViewCallback> callbacks = this.bridge == null ? null : this.bridge.getWebViewCallbacks();
            if (callbacks == null) {
                return;
            }
            for (WebViewCallback callback : callbacks) {
                // Same per-listener isolation as notifyRenderProcess; this second round tells
                // listeners which action was taken and whether the reload went through.
                try {
                    callback.onRenderProcessRecovered(view, didCrash, action, reloadAttempted, reloadError);
                } catch (Throwable throwable) {
                    logError("render recovery listener failed", throwable);
                }
            }
        } catch (Throwable throwable) {
            logError("notify render recovery failed", throwable);
        }
    }

    /**
     * Swallows logger failures so that error reporting can never throw out of a WebView callback.
     */
    public final void logError(String message, Throwable throwable) {
        try {
            MonitorLogger.e("BridgeWebViewClient " + message, throwable);
        } catch (Throwable ignored) {
        }
    }
}
