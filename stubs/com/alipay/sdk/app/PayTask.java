// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android, not served): a plain
// cashier for a machine without Alipay. Every payment ends unpaid, as when the user leaves the
// cashier ("6001"); only a test's own call to answer() sets another outcome. The orders and
// URLs it takes are kept in ORDERS, AuthTask's sign-ins in AuthTask.REQUESTS.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayTask {
    public static final List<String> ORDERS = new CopyOnWriteArrayList<>();
    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /**
     * For tests: the outcome of the following payments and sign-ins; null goes back to unpaid.
     */
    public static void answer(Map<String, String> outcome) {
        answer = outcome;
    }

    static Map<String, String> outcome(List<String> log, String request) {
        log.add(request);
        if (answer != null) {
            return new HashMap<>(answer);
        }
        Map<String, String> cancelled = new HashMap<>();
        cancelled.put("resultStatus", "6001");
        cancelled.put("result", "");
        cancelled.put("memo", "用户中途取消");
        return cancelled;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        return outcome(ORDERS, orderInfo);
    }

    /**
     * Takes over an Alipay cashier URL (an alipay.com page or an alipays: link) and answers through
     * callback; any other URL is left to the caller (false).
     */
    public boolean payInterceptorWithUrl(String url, boolean showPayLoading, H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (!"alipays".equals(uri.getScheme()) && !host.equals("alipay.com") && !host.endsWith(".alipay.com")) {
            return false;
        }
        H5PayResultModel model = new H5PayResultModel();
        model.setResultCode(outcome(ORDERS, url).get("resultStatus"));
        model.setReturnUrl("");
        callback.onPayResult(model);
        return true;
    }
}
