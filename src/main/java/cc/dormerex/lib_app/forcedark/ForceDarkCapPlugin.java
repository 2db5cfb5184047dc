package cc.dormerex.lib_app.forcedark;

import cc.dormerex.lib_webview.JSObject;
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
        // The helper keeps this activity to post setting changes onto its UI thread.
        forceDark = new ForceDark(this.getActivity());
    }

    @PluginMethod
    public void setForceDark(PluginCall call) {
        // A missing value is rejected before any support check.
        Integer forceDark = call.getInt("value");
        if(forceDark == null) {
            call.reject("请传入正确的参数");
            return;
        }
        if(this.forceDark.isSupportForceDark()) {
            this.forceDark.setForceDark(getBridge().getWebView() , forceDark);
            // Resolves without waiting for the posted update, so an immediate get may still see
            // the old value.
            call.resolve();
        } else {
            call.reject("暂不支持深色模式");
        }

    }

    @PluginMethod
    public void setForceDarkStrategy(PluginCall call) {
        Integer forceDarkStrategy = call.getInt("value");
        if(forceDarkStrategy == null) {
            call.reject("请传入正确的参数");
            return;
        }
        if (forceDark.isSupportForceDarkStrategy()) {
            forceDark.setForceDarkStrategy(getBridge().getWebView() , forceDarkStrategy);
            call.resolve();
        } else {
            call.reject("暂不支持深色模式");
        }

    }

    @PluginMethod
    public void getForceDark(PluginCall call) {
        // Read on the main thread because WebView settings belong to it; an unsupported feature
        // resolves with -1 instead of rejecting.
        getBridge().executeOnMainThread(() -> {
            JSObject ret = new JSObject();
            ret.put("value", forceDark.getForceDark(getBridge().getWebView()));
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void getForceDarkStrategy(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            JSObject ret = new JSObject();
            ret.put("value", forceDark.getForceDarkStrategy(getBridge().getWebView()));
            call.resolve(ret);
        });
    }

}
