/*
 * Webview plugin "JiGuang": one OneClickLogin is built when the plugin loads and reused for every
 * loginAuth. Each login request gets a callback bound to its own call. Success and failure answer
 * that call, while the third outcome goes to the page as an event.
 */
package cc.dormerex.lib_jg;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import login.OneClickLogin;

/**
 * JiGuang one-click phone login: loginAuth answers {token} or the failure; a tap on the page's
 * "other number" link comes as the event jVerifyAction {action: "otherPhone"}.
 */
@CapacitorPlugin(name = "JiGuang")
public class JiGuangCapPlugin extends Plugin {
    private OneClickLogin oneClickLogin;

    @Override
    public void load() {
        super.load();
        // getActivity is a ComponentActivity here, and the login is created at load so it can
        // register before the activity starts.
        oneClickLogin = JgLoginHelper.create(getActivity());
    }

    @PluginMethod
    public void loginAuth(PluginCall call) {
        // A new callback per call, so each answer goes to the call that asked.
        oneClickLogin.requestLogin(new OneClickLogin.LoginCallback() {
            @Override
            public void onSuccess(String loginToken) {
                JsonParams result = new JsonParams();
                result.putString("token", loginToken);
                call.successWithData(result);
            }

            @Override
            public void onFail(String message) {
                call.sendError(message);
            }

            @Override
            public void onError(String otherPhone) {
                JsonParams event = new JsonParams();
                event.putString("action", otherPhone);
                notifyListeners("jVerifyAction", event);
            }
        });
    }
}
