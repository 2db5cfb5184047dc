package cc.dormerex.lib_app.keyboard;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Sends keyboardWillShow/DidShow {keyboardHeight} and keyboardWillHide/DidHide as the soft
 * keyboard opens and closes, and shows or hides it for the page.
 */
@CapacitorPlugin(name = "Keyboard")
@Keep
public class KeyboardCapPlugin extends Plugin {

    private Keyboard implementation;

    @Override
    public void load() {
        super.load();
        // The host loads plugins on the UI thread, where HeightProvider's handler must live.
        implementation = new Keyboard(getActivity());
        implementation.setKeyboardEventListener((event, height) -> {
            JsonParams data = new JsonParams();
            data.put("keyboardHeight", height);
            notifyListeners(event, data);
        });
    }

    @Keep
    @PluginMethod
    public void show(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            implementation.show();
            call.success();
        });
    }

    @Keep
    @PluginMethod
    public void hide(PluginCall call) {
        bridge.executeOnMainThread(() -> {
            if (implementation.hide()) {
                call.success();
            } else {
                call.sendError("没有获得焦点的输入框");
            }
        });
    }

    @Override
    public void handleOnDestroy() {
        implementation.destroy();
        super.handleOnDestroy();
    }
}
