/*
 * Exposes a "WebViewUtils" plugin to JavaScript with WebView history queries, navigation, cache,
 * form, history and cookie clearing, and status bar styling. Query methods post their work to the
 * WebView and reply with a JSON object whose key matches the question, such as "canGoBack". The
 * methods whose returnType is "none" run their action and never call back. Arguments such as steps
 * and color are checked on the calling thread before anything is posted, so bad input fails at
 * once without touching the WebView.
 */
package cc.dormerex.lib_app.webview;

import android.graphics.Color;
import android.text.TextUtils;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.TypedJsonArray;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebHistoryItem;

import ui.SystemBarsUtil;

import androidx.annotation.Keep;

import org.json.JSONArray;

import webutils.WebViewHelper;

/**
 * WebView相关插件
 */
@CapacitorPlugin(name = "WebViewUtils")
@Keep
public class WebViewUtilsCapPlugin extends Plugin {

    /**
     * Error texts sent when goBack or goForward finds no entry in that direction.
     */
    public static String WEB_VIEW_GO_BACK_ERROR = "webView can not go back";
    public static String WEB_VIEW_GO_FORWARD_ERROR = "webView can not go forward";

    @Keep
    @PluginMethod()
    public void canGoBack(final PluginCall call) {
        getBridge().getWebView().post(() -> {
            JsonParams result = new JsonParams();
            result.put("canGoBack", bridge.getWebView().canGoBack());
            call.successWithData(result);
        });
    }

    @Keep
    @PluginMethod()
    public void canGoBackOrForward(final PluginCall call) {
        // Steps is read and checked before posting, so a missing value is reported at once; a
        // negative count looks back and a positive one looks forward, e.g. -2 asks whether two
        // entries back exist.
        final Integer steps = call.getInteger("steps");
        if (steps == null) {
            call.sendError("No steps provide");
            return;
        }
        getBridge().getWebView().post(() -> {
            JsonParams result = new JsonParams();
            result.put("canGoBackOrForward", bridge.getWebView().canGoBackOrForward(steps));
            call.successWithData(result);
        });
    }

    @Keep
    @PluginMethod()
    public void canGoForward(final PluginCall call) {
        getBridge().getWebView().post(() -> {
            JsonParams result = new JsonParams();
            result.put("canGoForward", bridge.getWebView().canGoForward());
            call.successWithData(result);
        });
    }


    @Keep
    @PluginMethod(returnType = "none")
    public void clearCache(final PluginCall call) {
        // This runs on the calling thread rather than being posted, and no reply is sent.
        WebViewHelper.clearCache(bridge.getWebView());
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void clearFormData(final PluginCall call) {
        WebViewHelper.clearFormData(bridge.getWebView());
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void clearHistory(final PluginCall call) {
        WebViewHelper.clearHistory(bridge.getWebView());
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void cookieFlush(final PluginCall call) {
        // Only the flush is posted to the WebView; the caller gets no reply.
        getBridge().getWebView().post(() -> CookieManager.getInstance().flush());
    }


    @Keep
    @PluginMethod()
    public void getBackForwardList(final PluginCall call) {
        getBridge().getWebView().post(() -> {
            // The copy is a snapshot, so the loop reads a list that later navigation cannot
            // change.
            WebBackForwardList backForwardList = bridge.getWebView().copyBackForwardList();
            final JsonParams result = new JsonParams();
            result.put("currentIndex", backForwardList.getCurrentIndex());
            result.put("size", backForwardList.getSize());
            // "size" counts every entry, but null items are skipped here, so "list" can be shorter
            // than "size".
            JSONArray list = new TypedJsonArray();
            for (int i = 0, s = backForwardList.getSize(); i < s; i++) {
                WebHistoryItem item = backForwardList.getItemAtIndex(i);
                if (item != null) {
                    JsonParams json = new JsonParams();
                    json.putString("url", item.getUrl());
                    json.putString("originalUrl", item.getOriginalUrl());
                    json.putString("title", item.getTitle());
                    list.put(json);
                }
            }
            result.put("list", list);
            call.successWithData(result);
        });
    }

    @Keep
    @PluginMethod()
    public void goBack(final PluginCall call){
        bridge.executeOnMainThread(() -> {
            // The check and the move run in the same main-thread task, so the history cannot
            // change between them.
            if (getBridge().getWebView().canGoBack()) {
                getBridge().getWebView().goBack();
                call.success();
            } else {
                call.sendError(WEB_VIEW_GO_BACK_ERROR);
            }
        });
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void goBackOrForward(PluginCall call) {
        final Integer steps = call.getInteger("steps");
        if (steps == null) {
            call.sendError("No steps provide");
            return;
        }
        // No reply is sent, so the caller cannot tell whether the move happened.
        getBridge().getWebView().post(() -> bridge.getWebView().goBackOrForward(steps));
    }

    @Keep
    @PluginMethod()
    public void goForward(final PluginCall call) {
        bridge.executeOnMainThread(() -> {
            if (getBridge().getWebView().canGoForward()) {
                getBridge().getWebView().goForward();
                call.success();
            } else {
                call.sendError(WEB_VIEW_GO_FORWARD_ERROR);
            }
        });
    }

    @Keep
    @PluginMethod()
    public void setStatusBarColor(PluginCall call) {

        String color = call.getString("color");
        // Without a value the style defaults to "dark"; any other value, compared
        // case-insensitively, gives a light font.
        String statusBarStyle = call.getString("statusBarStyle","dark");

        if (TextUtils.isEmpty(color)) {

            call.sendError("color parameter is required");
            return;
        }
        int colorInt;

        try {
            // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; e.g. "#FF0000" becomes
            // opaque red, and anything it cannot parse is caught below.
            colorInt = Color.parseColor(color);
        } catch (Exception ex) {

            call.sendError("invalid color format: " +color);
            return;
        }

        getBridge().executeOnMainThread(() -> {
            // The activity or its window may be gone by the time this task runs, so both are
            // checked before use.
            if (getActivity() == null || getActivity().getWindow() == null) {

                call.sendError("activity or window is null");
                return;
            }

            SystemBarsUtil.getInstance().setStatusBarColor(getActivity().getWindow(), colorInt);
            boolean darkFont = "dark".equalsIgnoreCase(statusBarStyle);
            SystemBarsUtil.getInstance().setStatusBarDarkFont(getActivity().getWindow(), darkFont);

            JsonParams jsonParams = new JsonParams();
            // The success reply carries only an empty "value" string.
            jsonParams.putString("value", "");
            call.successWithData(jsonParams);
        });
    }
}
