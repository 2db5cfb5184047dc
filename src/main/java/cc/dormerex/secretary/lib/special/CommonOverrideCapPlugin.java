/*
 * Intercepts WebView navigations and hands certain URLs to other apps through ACTION_VIEW intents.
 * shouldOverrideLoad tests each URL in a fixed order (weixin scheme, tel scheme, a
 * __target=_browser query parameter). It returns true once an intent has been fired and null when
 * it does not claim the URL. Subclasses extend it by running their own checks first and then
 * delegating here.
 */
package cc.dormerex.secretary.lib.special;

import android.content.Intent;
import android.net.Uri;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

import utils.ToastUtil;

@CapacitorPlugin
@Keep
public class CommonOverrideCapPlugin extends Plugin {
    public static final String TAG = "SomeCapPlugin";

    private boolean interceptedByWeixin(String url) {
        return url.startsWith("weixin://");
    }

    private boolean interceptedByTel(String url) {
        return url.startsWith("tel:");
    }

    /**
     * getQueryParameter throws on opaque URIs such as "mailto:x", so the exception path returns
     * false and the URL simply isn't claimed.
     */
    private boolean interceptedByBrowser(Uri uri) {
        try {
            String target = uri.getQueryParameter("__target");
            return target != null && target.equals("_browser");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any launch failure, such as no app that can handle the scheme, shows a short toast instead
     * of propagating.
     */
    private void openByIntent(Uri uri) {
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ToastUtil.show(getActivity(), "无法打开");
        }
    }

    @Override
    public void load() {
        super.load();
    }
    
    /**
     * Returns null rather than false when nothing matches, so the navigation decision is left to
     * the caller.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        String url = uri.toString();

        if (interceptedByWeixin(url)) {
            openByIntent(uri);
            return true;
        }

        if (interceptedByTel(url)) {
            openByIntent(uri);
            return true;
        }

        if (interceptedByBrowser(uri)) {
            openByIntent(uri);
            return true;
        }

        return null;
    }

}
