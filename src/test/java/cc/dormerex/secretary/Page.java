package cc.dormerex.secretary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import cc.dormerex.lib_webview.WebViewHost;

/**
 * Plays the page in tests: calls plugins through the bridge's JavaScript interface and reads the
 * answers the app evaluates in the page.
 */
public class Page {
    public static int callbacks = 0;

    public static ShadowWebView shadow(MainActivity main) {
        return shadowOf((android.webkit.WebView) main.getBridge().getWebView().getView());
    }

    public static String send(MainActivity main, String plugin, String method, String options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        ((WebViewHost.PageInterface) shadow(main).getJavascriptInterface(WebViewHost.JS_INTERFACE))
                .postMessage(message.toString());
        return callbackId;
    }

    /**
     * The result object the app sent for callbackId, waiting up to five seconds for it.
     */
    public static JSONObject answer(String callbackId) throws Exception {
        String prefix = WebViewHost.JS_RESULT + "(" + JSONObject.quote(callbackId) + ", ";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : ScriptRecorder.SCRIPTS) {
                if (script.startsWith(prefix)) {
                    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    public static JSONObject call(MainActivity main, String plugin, String method, String options) throws Exception {
        return answer(send(main, plugin, method, options));
    }

    public static String loadedUrl(MainActivity main) {
        return shadow(main).getLastLoadedUrl();
    }

    public static WebView webView(MainActivity main) {
        return main.getBridge().getWebView();
    }
}
