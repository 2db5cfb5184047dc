/*
 * Decides how the WebView handles a navigation by looking at the URL. shouldOverrideLoad tests it
 * against the rules below in a fixed order, and the first match wins. Links starting with weixin:
 * or tel:, and links ending in .apk, go to other apps through an ACTION_VIEW intent. The app's own
 * host opens in a separate WebViewActivity, and Alipay URLs are left to Pay. A true result reports
 * the URL as handled.
 */
package cc.dormerex.secretary.lib.special;

import android.content.Intent;
import android.net.Uri;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.secretary.view.WebViewActivity;

import chihane.utils.T;

@CapacitorPlugin
public class SomeCapPlugin extends Plugin {

    public static final String TAG = "SomeCapPlugin";

    @Override
    public void load() {
        super.load();
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        final String url = uri.toString();
        // 拦截微信链接
        if (interceptedByWeixin(url)) {
            openByIntent(uri);
            return true;
        } else if (interceptedByTel(url)) {
            openByIntent(uri);
            return true;
        } else if (interceptedByAPK(url)) {
            openByIntent(uri);
        } else if (interceptedByNewWebView(url)) {
            openNewWebView(uri);
            return true;
        } else if (interceptedByAliPay(url)) { // 支付宝支付
            return true;
        }
        return false;
    }

    private boolean interceptedByWeixin(String url) {
        return url.startsWith("weixin://");
    }

    private boolean interceptedByTel(String url) {
        return url.startsWith("tel:");
    }

    /**
     * Only an exact host match counts, so subdomains are not matched; a URI without a host gives a
     * null host, and equals then returns false.
     */
    private boolean interceptedByNewWebView(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "www.app-host.example".equals(host);
    }

    private boolean interceptedByAPK(String url) {
        // The test is on the whole string and is case-sensitive, so "x.apk?v=1" or "X.APK" does
        // not match.
        return url.endsWith(".apk");
    }

    private boolean interceptedByAliPay(String url) {
        return Pay.interceptedByAlipay(getActivity(), bridge.getWebView(), url);
    }

    private void openByIntent(Uri uri) {
        // If starting the activity fails, for example because no installed app handles the scheme,
        // a short toast is shown instead of the exception propagating.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            T.showShort(getActivity(), "无法打开");
        }
    }

    private void openNewWebView(Uri uri) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The page address is passed to WebViewActivity under the key "extra_url".
        intent.putExtra("extra_url", uri.toString());
        getActivity().startActivity(intent);
    }
}
