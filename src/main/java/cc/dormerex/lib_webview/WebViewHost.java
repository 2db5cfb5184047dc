/*
 * Creates the WebView behind the activity's content and turns page messages into plugin calls.
 * PageInterface receives JSON from the page and onMessage builds a PluginCall from it.
 * dispatchCall runs the plugin method on one background thread, and sendResult evaluates the
 * result callback back on the main thread. Plugins are created once, in the constructor, and kept
 * by name in registration order, which also sets their order in shouldOverrideLoad and the
 * lifecycle hooks. The activity forwards its lifecycle calls, and onDestroy ends the plugin thread
 * and the WebView.
 */
package cc.dormerex.lib_webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the X5 WebView and its plugins. A page calls a plugin with
 * window.NativeBridge.postMessage(JSON.stringify({callbackId, pluginId, methodName, options}));
 * each answer, and each event for a listener added with addListener, comes back as
 * window.bridgeCallback_result(callbackId, {pluginId, methodName, success, data, error, message}).
 */
public class WebViewHost {
    public static final String JS_INTERFACE = "NativeBridge";
    public static final String JS_RESULT = "window.bridgeCallback_result";

    public final AppCompatActivity activity;
    public final WebView webView;
    public final WebViewConfig config;
    public final List<WebViewCallback> callbacks;
    /**
     * Insertion-ordered, so the first listed plugin has the first say on URL loads; a later plugin
     * with the same name replaces the earlier entry but keeps its place.
     */
    public final Map<String, PluginEntry> plugins = new LinkedHashMap<>();
    /**
     * Calls that plugins keep to answer later, by callback id; emptied whenever a page starts.
     */
    public final Map<String, PluginCall> savedCalls = new HashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread for all plugin methods, so calls run one at a time in the order the page
     * sent them.
     */
    public final Handler taskHandler;
    public final CallbackHolder appState = new CallbackHolder();
    public final RequestInterceptor requestInterceptor = new RequestInterceptor();
    /**
     * Every PluginCall built by onMessage answers through this handler, which passes its results
     * to sendResult.
     */
    public final BridgeRequestHandler resultHandler = new BridgeRequestHandler(this) {
        @Override
        public void handle(PluginCall call, ResultBuilder successResult, ResultBuilder errorResult) {
            sendResult(call, successResult, errorResult);
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebViewHost(WebBridgeBuilder builder) {
        this.activity = builder.activity;
        this.config = builder.config;
        this.callbacks = builder.callbacks;
        // The thread lives until onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("WebViewHost-plugins");
        thread.start();
        this.taskHandler = new Handler(thread.getLooper());

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                for (WebViewCallback callback : callbacks) {
                    callback.onConsoleMessage(consoleMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
        // The WebView goes in at index 0 of the layout's root, so the activity's own views draw
        // over it; the layout's root view must be a ViewGroup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The list is raw: a non-Plugin entry fails at the cast or in PluginEntry and is logged
        // and skipped, so the other plugins still load.
        for (Object pluginClass : builder.plugins) {
            try {
                PluginEntry entry = new PluginEntry(this, (Class<? extends Plugin>) pluginClass);
                plugins.put(entry.getName(), entry);
            } catch (ReflectiveOperationException | RuntimeException e) {
                MonitorLogger.error(MonitorLogger.tagFor("Host"), "plugin " + pluginClass + " failed to load", e);
            }
        }
        // A null from restoreState is treated like no saved state, and the base URL loads as on a
        // fresh start.
        if (builder.savedState == null || webView.restoreState(builder.savedState) == null) {
            // Posted, so the JavaScript interfaces the activity adds after build() are there for
            // the first page; a URL the activity loads before then (a deep link) stands.
            mainHandler.post(() -> {
                if (webView.getUrl() == null) {
                    webView.loadUrl(config.getBaseUrl());
                }
            });
        }
    }

    /**
     * What the page sees as window.NativeBridge.
     */
    public class PageInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            onMessage(message);
        }
    }

    /**
     * A page message: {callbackId, pluginId, methodName, options}.
     */
    public void onMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject options = json.optJSONObject("options");
            // A missing options value, or one that is not an object, gives empty arguments instead
            // of failing.
            JsonParams args = options == null ? new JsonParams() : JsonParams.fromJson(options);
            // optString turns missing fields into empty strings, so a message without pluginId is
            // answered as an unknown plugin.
            PluginCall call = new PluginCall(resultHandler, json.optString("pluginId"), json.optString("callbackId"), json.optString("methodName"), args);
            dispatchCall(call);
        } catch (Exception e) {
            // A message that is not JSON is only logged, since without a callback id there is
            // nothing to answer.
            MonitorLogger.error(MonitorLogger.tagFor("Host"), "bad page message " + message, e);
        }
    }

    public void dispatchCall(PluginCall call) {
        dispatchCall(call.getPluginId(), call.getActionName(), call);
    }

    public void dispatchCall(String pluginId, String methodName, PluginCall call) {
        taskHandler.post(() -> {
            PluginEntry entry = plugins.get(pluginId);
            PluginMethodInfo method = entry == null ? null : entry.getMethod(methodName);
            // An unknown plugin or method still answers the page with an error, so the page's
            // callback is always called.
            if (entry == null) {
                call.sendError("Plugin " + pluginId + " is not implemented");
            } else if (method == null) {
                call.sendError("Method " + methodName + " of plugin " + pluginId + " is not implemented");
            } else {
                try {
                    method.getMethod().invoke(entry.getInstance(), call);
                } catch (InvocationTargetException e) {
                    // Exceptions thrown by the plugin method arrive wrapped; the cause's text
                    // becomes the message, and a cause that is an Error is reported with the
                    // wrapper instead.
                    Throwable cause = e.getCause();
                    call.sendErrorWithException(String.valueOf(cause), cause instanceof Exception ? (Exception) cause : e);
                } catch (Exception e) {
                    call.sendErrorWithException(e.toString(), e);
                }
            }
        });
    }

    public void sendResult(PluginCall call, ResultBuilder successResult, ResultBuilder errorResult) {
        ResultBuilder result = new ResultBuilder()
                .put("pluginId", call.getPluginId())
                .put("methodName", call.getActionName())
                .put("success", errorResult == null);
        if (successResult != null) {
            result.put("data", successResult.json);
        }
        if (errorResult != null) {
            // Copies the error's message to the top level of the result as well.
            result.put("error", errorResult.json).put("message", errorResult.json.getString("message"));
        }
        // The callback id is quoted as a JavaScript string and the result is written as JSON,
        // which JavaScript accepts as an object literal, e.g. window.bridgeCallback_result("7",
        // {...}).
        evaluate(JS_RESULT + "(" + JSONObject.quote(call.getCallbackId()) + ", " + result.buildResult() + ")");
    }

    public void evaluate(String script) {
        // evaluateJavascript must run on the main thread, so every script is posted there and runs
        // in the order posted.
        executeOnMainThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Fires a DOM event on target ("window" or "document").
     */
    public void triggerJSEvent(String eventName, String target) {
        // target is written into the script as it stands, so it must be a JavaScript expression;
        // only the event name is quoted.
        evaluate(target + ".dispatchEvent(new Event(" + JSONObject.quote(eventName) + "))");
    }

    /**
     * Fires a window event whose detail is data, a JSON text.
     */
    public void triggerWindowJsEvent(String eventName, String data) {
        // data goes into the script as written, so it must be a JavaScript value such as a JSON
        // object text.
        evaluate("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ", {detail: " + data + "}))");
    }

    public void saveCall(PluginCall call) {
        // A second call with the same callback id replaces the first.
        savedCalls.put(call.getCallbackId(), call);
    }

    public PluginCall getSavedCall(String callbackId) {
        return savedCalls.get(callbackId);
    }

    public PluginEntry getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /**
     * The first plugin that answers decides; with no answer the WebView loads the URL.
     */
    public boolean shouldOverrideLoad(Uri url) {
        for (PluginEntry entry : plugins.values()) {
            Boolean override = entry.getInstance().shouldOverrideLoad(url);
            if (override != null) {
                return override;
            }
        }
        return false;
    }

    public void handlePageStarted() {
        // Each page start drops the saved calls and every plugin's listeners, each under that
        // plugin's own lock as addListener uses it; retained events are kept for the new page's
        // listeners.
        savedCalls.clear();
        for (PluginEntry entry : plugins.values()) {
            synchronized (entry.getInstance()) {
                entry.getInstance().eventListeners.clear();
            }
        }
    }

    /**
     * The activity's launch mode as the manifest gives it.
     */
    public String getAppLaunchMode() {
        try {
            int mode = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
            // The manifest value indexes the names, so 2 gives singleTask; a value past the end
            // falls into the catch and reads as standard.
            return new String[]{"standard", "singleTop", "singleTask", "singleInstance", "singleInstancePerTask"}[mode];
        } catch (Exception e) {
            return "standard";
        }
    }

    public List<WebViewCallback> getWebViewCallbacks() {
        return callbacks;
    }

    public RequestInterceptor getRequestInterceptor() {
        return requestInterceptor;
    }

    public CallbackHolder getAppState() {
        return appState;
    }

    /**
     * The same holder that getAppState returns.
     */
    public CallbackHolder getForegroundState() {
        return appState;
    }

    public WebView getWebView() {
        return webView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebViewConfig getConfig() {
        return config;
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        // Runs at once on the main thread, so the runnable has finished before this returns; from
        // other threads it is posted like executeOnMainThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void onStart() {
        for (PluginEntry entry : plugins.values()) {
            entry.getInstance().handleOnStart();
        }
    }

    public void onResume() {
        // The WebView resumes before the plugins hear of it; onPause likewise pauses it first.
        webView.onResume();
        for (PluginEntry entry : plugins.values()) {
            entry.getInstance().handleOnResume();
        }
    }

    public void onPause() {
        webView.onPause();
        for (PluginEntry entry : plugins.values()) {
            entry.getInstance().handleOnPause();
        }
    }

    public void onStop() {
        for (PluginEntry entry : plugins.values()) {
            entry.getInstance().handleOnStop();
        }
    }

    public void onDestroy() {
        for (PluginEntry entry : plugins.values()) {
            entry.getInstance().handleOnDestroy();
        }
        // quitSafely lets tasks already due finish and then ends the thread; calls posted
        // afterwards are never run.
        taskHandler.getLooper().quitSafely();
        webView.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView's state is saved; the builder's restoreState hands it back when the
        // activity is created again.
        webView.saveState(outState);
    }

    // No plugin of this app listens for these.
    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDetachedFromWindow() {
    }

    /**
     * Serves the app's own copy of the web pages from assets when it holds one (easy/index.html):
     * static files by path, and every HTML page under /easy/ as easy/index.html. Anything else
     * loads from the network.
     */
    public class RequestInterceptor {
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            // Only requests to the configured host are served locally, and only when the local
            // copy exists; null lets the WebView fetch from the network.
            if (path == null || !config.getHost().equalsIgnoreCase(uri.getHost())
                    || !WebResourceUtils.assetExists(activity, "easy/index.html")) {
                return null;
            }
            // A static file maps to the asset at the same path without the leading slash, e.g.
            // /easy/app.js to easy/app.js; an HTML request for a page such as /easy/orders gets
            // easy/index.html.
            String asset = WebResourceUtils.isStaticFile(uri) ? path.substring(1)
                    : WebResourceUtils.acceptsHtml(request) && path.startsWith("/easy/") ? "easy/index.html" : null;
            if (asset == null || !WebResourceUtils.assetExists(activity, asset)) {
                return null;
            }
            try {
                // The MIME type comes from the asset's file extension; an unknown extension gives
                // null.
                String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        android.webkit.MimeTypeMap.getFileExtensionFromUrl(asset));
                return new WebResourceResponse(mime, "UTF-8", activity.getAssets().open(asset));
            } catch (Exception e) {
                // An asset that fails to open falls back to the network.
                return null;
            }
        }
    }

    public static class WebBridgeBuilder {
        public final AppCompatActivity activity;
        /**
         * A raw list of plugin classes; the host casts each entry itself.
         */
        public List plugins = new ArrayList();
        public List<WebViewCallback> callbacks = new ArrayList<>();
        public WebViewConfig config;
        public Bundle savedState;

        public WebBridgeBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public WebBridgeBuilder restoreState(Bundle savedInstanceState) {
            this.savedState = savedInstanceState;
            return this;
        }

        public WebBridgeBuilder setPlugins(List plugins) {
            this.plugins = plugins;
            return this;
        }

        public WebBridgeBuilder setCallbacks(WebViewCallback callback) {
            // Replaces any earlier callbacks with a fixed one-element list.
            this.callbacks = Collections.singletonList(callback);
            return this;
        }

        public WebBridgeBuilder setServerConfig(WebViewConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Creates the WebView in the activity's layout and loads the plugins; the base URL loads next
         * on the main thread.
         */
        public WebViewHost build() {
            return new WebViewHost(this);
        }
    }
}
