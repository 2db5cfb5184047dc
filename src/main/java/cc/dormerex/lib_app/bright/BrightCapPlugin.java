package cc.dormerex.lib_app.bright;

import androidx.annotation.Keep;
import app.window.WindowBrightness;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * The window's brightness: 0 to 1, or -1 (any negative value) for the system default.
 */
@CapacitorPlugin(name = "Bright")
@Keep
public class BrightCapPlugin extends Plugin {

    @Keep
    @PluginMethod
    public void getBrightness(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            JsonParams data = new JsonParams();
            data.putValue("brightness", WindowBrightness.getScreenBrightness(getActivity()));
            call.successWithData(data);
        });
    }

    @Keep
    @PluginMethod
    public void setBrightness(PluginCall call) {
        Float brightness = call.getFloat("brightness");
        if (brightness == null || brightness > 1) {
            call.sendError("请传入正确的亮度");
            return;
        }
        // Window attributes change on the UI thread; the answer follows once they are set.
        bridge.executeOnMainThread(() -> {
            WindowBrightness.setScreenBrightness(getActivity(), brightness);
            call.success();
        });
    }
}
