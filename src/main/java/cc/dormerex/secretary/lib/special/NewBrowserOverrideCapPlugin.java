/*
 * Extends the base interceptor with payment handling and with opening pages in a separate
 * WebViewActivity. Its shouldOverrideLoad first lets AliPayHelper claim the URL. Next it decides
 * whether the URL belongs in a new activity, and only then falls back to the base
 * weixin/tel/browser rules. Host checks are case-insensitive and match whole domain labels.
 */
package cc.dormerex.secretary.lib.special;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.secretary.view.WebViewActivity;

import androidx.annotation.Keep;

import pay.AliPayHelper;

@CapacitorPlugin
@Keep
public class NewBrowserOverrideCapPlugin extends CommonOverrideCapPlugin {

    private boolean interceptedByAliPay(String url) {
        // Returns AliPayHelper's verdict for the URL, with the bridge's WebView passed along; any
        // work on the URL happens inside that helper.
        return AliPayHelper.handleUrl(this.getActivity(), this.bridge.getWebView(), url);
    }

    private boolean interceptedByNewWebView(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String authority = uri.getHost();
            String target = uri.getQueryParameter("__target");

            if (authority != null && authority.equals("www.vendor.example")) {
                return true;
            }

            if (target != null && target.equals("_activity")) {
                return true;
            }

            // startsWith("http") matches both http and https; schemes such as weixin: or tel: fail
            // this test and reach the base class rules.
            if (scheme != null && scheme.startsWith("http") && !isWhitelistedHost(authority)) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    private boolean isWhitelistedHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }

        String normalizedHost = host.toLowerCase();
        return isDomainOrSubdomain(normalizedHost, "vendor.example")
                || isDomainOrSubdomain(normalizedHost, "vendorshop.example")
                || isDomainOrSubdomain(normalizedHost, "alipay.com");
    }

    /**
     * Requires a dot boundary, so "shop.vendor.example" matches "vendor.example" but
     * "xvendor.example" does not.
     */
    private static boolean isDomainOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private void openNewWebView(Uri uri) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_URL", uri.toString());
        // The navigation style and mode come from the URL's own query parameters and are null when
        // those parameters are absent.
        bundle.putString("EXTRA_ACTIONBAR_STYLE", uri.getQueryParameter("__navigationStyle"));
        bundle.putString("EXTRA_NAVIGATION_MODE", uri.getQueryParameter("__navigationMode"));
        intent.putExtras(bundle);

        getActivity().startActivity(intent);
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        String url = uri.toString();

        // The payment check runs first, so a URL AliPayHelper claims never reaches the
        // new-activity or base-class rules.
        if (interceptedByAliPay(url)) {
            return true;
        }

        if (interceptedByNewWebView(url)) {
            openNewWebView(uri);
            return true;
        }

        return super.shouldOverrideLoad(uri);
    }

}
