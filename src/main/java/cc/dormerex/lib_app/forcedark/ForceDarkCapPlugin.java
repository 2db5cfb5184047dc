/*
 * Exposes ForceDark to JavaScript as the "ForceDark" plugin. Each setter reads an integer "value"
 * from the call, rejects a missing one, and returns an error when the WebView lacks the feature.
 * Each getter replies with {value: n}, where n is -1 when the feature is unsupported. The helper
 * is created in load, so the plugin methods rely on load having run first.
 */
package cc.dormerex.lib_app.forcedark;

import android.webkit.WebView;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name ="ForceDark")
public class ForceDarkCapPlugin extends Plugin {
    private ForceDark forceDark;

    @Override
    public void load () {
        super.load();
        // The helper keeps this activity to post its setting changes onto the UI thread.
        forceDark = new ForceDark(this.getActivity());
    }

    @PluginMethod
    public void setForceDark(PluginCall call) {
        Integer forceDark = call.getInteger("value");
        if(forceDark == null) {
            // The message means "please pass a correct parameter"; it is sent when "value" is
            // absent or not an integer.
            call.sendError("请传入正确的参数");
            return;
        }
        if(this.forceDark.isSupportForceDark()) {
            this.forceDark.setForceDark(systemWebView(), forceDark);
            // Success is reported once the change has been posted, not after the UI thread has
            // applied it.
            call.success();
        } else {
            // The message means "dark mode is not supported for now".
            call.sendError("暂不支持深色模式");
        }

    }

    @PluginMethod
    public void setForceDarkStrategy(PluginCall call) {
        Integer forceDarkStrategy = call.getInteger("value");
        if(forceDarkStrategy == null) {
            call.sendError("请传入正确的参数");
            return;
        }
        if (forceDark.isSupportForceDarkStrategy()) {
            forceDark.setForceDarkStrategy(systemWebView(), forceDarkStrategy);
            call.success();
        } else {
            call.sendError("暂不支持深色模式");
        }

    }

    @PluginMethod
    public void getForceDark(PluginCall call) {
        // The view is looked up on the calling thread, while the setting itself is read on the
        // main thread, where WebView methods must run.
        WebView webView = systemWebView();
        getBridge().executeOnMainThread(() -> {
            JsonParams ret = new JsonParams();
            ret.put("value", forceDark.getForceDark(webView));
            call.successWithData(ret);
        });
    }

    @PluginMethod
    public void getForceDarkStrategy(PluginCall call) {
        WebView webView = systemWebView();
        getBridge().executeOnMainThread(() -> {
            JsonParams ret = new JsonParams();
            ret.put("value", forceDark.getForceDarkStrategy(webView));
            call.successWithData(ret);
        });
    }

    /**
     * androidx.webkit sets a system WebView: the one the bridge's X5 WebView shows while the
     * system kernel runs. Under X5's own kernel the cast fails and the call answers that error.
     */
    private WebView systemWebView() {
        return (WebView) getBridge().getWebView().getView();
    }
}
