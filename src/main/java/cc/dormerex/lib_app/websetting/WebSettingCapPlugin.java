/*
 * Exposes a JavaScript-callable "WebSetting" plugin that reads and changes the WebView's text zoom
 * and day/night mode through a WebViewZoomController built in load(). Each plugin method moves its
 * work onto the main thread through the bridge, checks the "value" argument, and then replies with
 * success, data or an error. load() must run before any plugin method, because the controller
 * field stays null until then. load() also brings the WebView in line with the zoom kept in shared
 * preferences.
 */
package cc.dormerex.lib_app.websetting;

import app.webview.WebViewZoomController;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import androidx.annotation.Keep;
import cc.dormerex.lib_app.utils.SharedPreferencesUtils;

@CapacitorPlugin(
    name = "WebSetting"
)
@Keep
public class WebSettingCapPlugin extends Plugin {

    private WebViewZoomController webSetting;


    @Keep
    @PluginMethod()
    public void getTextZoom(PluginCall call){
        // The reply is sent from inside the main-thread task, so the caller gets its answer only
        // after that task runs.
        bridge.executeOnMainThread(() -> {
            JsonParams jsonParams = new JsonParams();
            jsonParams.put("value", webSetting.getTextZoom(getBridge().getWebView()));
            call.successWithData(jsonParams);
        });
    }


    @Keep
    @PluginMethod()
    public void setDayOrNight(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            Boolean dayNight = call.getBoolean("value");
            // A missing value comes back as null and is rejected before the WebView is touched.
            if (dayNight == null) {
                call.sendError("请传入正确的参数");
                return;
            }
            // Day/night mode needs the WebView's settings extension, so without one the call fails
            // rather than reaching the controller.
            if (getBridge().getWebView().getSettingsExtension() == null) {
                call.sendError("当前内核不支持日夜模式");
                return;
            }
            webSetting.setDayNightMode(getBridge().getWebView(), dayNight);
            call.success();
        });
    }

    @Keep
    @PluginMethod()
    public void setTextZoom(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            Integer zoom = call.getInteger("value");
            // Only null is rejected; any integer, including zero or a negative one, goes to the
            // controller as is.
            if (zoom == null) {
                call.sendError("请传入正确的值");
                return;
            }
            webSetting.setTextZoom(getBridge().getWebView(), zoom);
            call.success();
        });
    }

    @Override
    public void load() {
        super.load();
        // The controller must exist before initWebViewTextZoom runs, because that method uses it
        // straight away.
        webSetting = new WebViewZoomController(getActivity());
        initWebViewTextZoom();
    }

    // Applies the stored text zoom to the WebView if it differs from the current one
    private void initWebViewTextZoom(){
        bridge.executeOnMainThread(() -> {
            int textZoom = webSetting.getTextZoom(getBridge().getWebView());
            int zoomStatus = SharedPreferencesUtils.getTextZoom(getActivity());
            // Skip re-applying when the WebView already shows the stored zoom, so setTextZoom
            // runs only on a real difference.
            if (textZoom == zoomStatus) return;
            webSetting.setTextZoom(getBridge().getWebView(),zoomStatus);

        });
    }
}
