/*
 * Bridges JavaScript payment and authorization requests to the Alipay SDK and sends each SDK
 * result back to the waiting web call. Each of pay, h5Pay and auth checks its input, records the
 * call id in lastPluginCallId and saves the call on the bridge. It then runs the blocking SDK
 * request on a new thread. That thread posts the result to mHandler, which finds the saved call by
 * the recorded id and completes it with the parsed data. Only one request is tracked at a time,
 * because the id field is shared.
 */
package cc.dormerex.lib_alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

import androidx.annotation.Keep;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import payresult.AuthResultParser;
import payresult.H5PayResultParser;
import payresult.PayResultParser;

/**
 * 支付宝支付的插件
 */
@Keep
@CapacitorPlugin(name = "Alipay")
public class AliPayCapPlugin extends Plugin {


    /**
     * These values tag which SDK flow produced a message, and handleMessage switches on them to
     * pick the matching result parser.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_H5PAY_FLAG = 3;

    /**
     * Bound to the looper of the thread that constructs the plugin, so results posted from worker
     * threads are handled on that thread.
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The lookup uses only the most recently recorded id; if no call is saved under it,
            // the result is dropped silently.
            PluginCall lastCall = bridge.getSavedCall(lastPluginCallId);
            if (lastCall == null) return;
            JsonParams params = new JsonParams();
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResultParser payResultParser = new PayResultParser((Map<String, String>) msg.obj);
                    params = payResultParser.toJsonParams();
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResultParser authResultParser = new AuthResultParser((Map<String, String>) msg.obj, true);
                    params = authResultParser.toJsonParams();
                    break;
                }
                case SDK_H5PAY_FLAG: {
                    H5PayResultParser parser = new H5PayResultParser((H5PayResultModel) msg.obj);
                    params = parser.toJsonParams();
                    break;
                }
                // An unknown message code leaves params as an empty JsonParams, and the call still
                // succeeds with that empty data.
                default:
                    break;
            }
            lastCall.successWithData(params);
        }
    };

    /**
     * Each pay, h5Pay or auth call overwrites this, so a result arriving after a newer request has
     * started is delivered to the newer call.
     */
    private String lastPluginCallId;

    @PluginMethod
    @Keep
    public void pay(PluginCall call) {

        String orderInfo = call.getString("orderInfo");
        // A missing or empty value fails the call at once, before anything is saved or any thread
        // is started.
        if (TextUtils.isEmpty(orderInfo)) {
            call.sendError("请传入orderInfo");
            return;
        }

        // The id is recorded and the call saved before the thread starts, so the handler can
        // always find the call when the result arrives.
        lastPluginCallId = call.getCallbackId();
        getBridge().saveCall(call);

        // payV2 blocks until the user finishes, so it runs off the calling thread; its result map
        // reaches the handler tagged SDK_PAY_FLAG.
        Runnable payRunnable = () -> {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(getActivity());
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(orderInfo, true);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    @PluginMethod
    @Keep
    public void h5Pay(PluginCall call) {

        String orderUrl = call.getString("orderUrl");
        if (TextUtils.isEmpty(orderUrl)) {
            call.sendError("请传入orderUrl");
            return;
        }

        lastPluginCallId = call.getCallbackId();
        getBridge().saveCall(call);

        Runnable payRunnable = () -> {

            PayTask alipay = new PayTask(getActivity());

            // The redirect lookup does network I/O, so it stays inside the worker thread; a null
            // or empty answer means the original orderUrl is used.
            String urlRedirect = getRedirectedUrl(orderUrl);

            boolean result = alipay.payInterceptorWithUrl(TextUtils.isEmpty(urlRedirect) ? orderUrl : urlRedirect, true, new H5PayCallback() {
                @Override
                public void onPayResult(H5PayResultModel obj) {
                    Message msg = new Message();
                    msg.what = SDK_H5PAY_FLAG;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
            });

            // A false return means the SDK did not take the URL; a message with a null object is
            // still posted so the saved call gets answered.
            if (!result) {
                Message msg = new Message();
                msg.what = SDK_H5PAY_FLAG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }
        };

        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @PluginMethod
    @Keep
    public void auth(PluginCall call) {

        String authInfo = call.getString("authInfo");
        if (TextUtils.isEmpty(authInfo)) {
            call.sendError("请传入authInfo");
            return;
        }

        lastPluginCallId = call.getCallbackId();
        getBridge().saveCall(call);

        // authV2 blocks like payV2; its map goes to the handler tagged SDK_AUTH_FLAG.
        Runnable authRunnable = () -> {
            // 构造AuthTask 对象
            AuthTask alipay = new AuthTask(getActivity());
            // 调用授权接口，获取结果
            Map<String, String> result = alipay.authV2(authInfo, true);

            Message msg = new Message();
            msg.what = SDK_AUTH_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        // 异步调用
        Thread payThread = new Thread(authRunnable);
        payThread.start();
    }

    @PluginMethod
    @Keep
    public void echo(PluginCall call) {

        // A missing value is passed back as it is, without any check.
        String value = call.getString("value");
        JsonParams jsonParams = new JsonParams();
        jsonParams.putString("value", value);
        call.successWithData(jsonParams);

    }

    /**
     * Makes one GET request with automatic redirects turned off, so the response code belongs to
     * the first hop. For example, a 302 returns its Location header, while a 200 or any non-3xx
     * status returns null.
     */
    private String getRedirectedUrl(String url) {
        if (url == null || url.isEmpty()) return null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false); // 禁止自动重定向
            connection.setRequestMethod("GET");

            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                // This can itself be null when the 3xx response has no Location header.
                return connection.getHeaderField("Location");
            }
        } catch (IOException e) {
            // A network failure is only logged; null is returned, so the caller falls back to the
            // original URL.
            e.printStackTrace();
        } finally {
            // The finally block releases the connection on success, on a 3xx return and on
            // exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
