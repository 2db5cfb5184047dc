/*
 * Each call builds a new PayTask for the activity. The boolean returned says whether the SDK took
 * the URL; when the payment ends without a return URL, the web view is left as it is.
 */
package pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.smtt.sdk.WebView;

/**
 * Hands a URL the web view is about to load to the Alipay SDK. A cashier URL is taken over (true);
 * when the payment ends the web view loads the merchant's return URL, if there is one.
 */
public class AliPayHelper {

    public static boolean handleUrl(Activity activity, WebView webView, String url) {
        return new PayTask(activity).payInterceptorWithUrl(url, true, result -> {
            String returnUrl = result.getReturnUrl();
            if (!TextUtils.isEmpty(returnUrl)) {
                // The web view is driven from the UI thread, and the result callback may arrive on
                // another thread.
                activity.runOnUiThread(() -> webView.loadUrl(returnUrl));
            }
        });
    }
}
