package cc.dormerex.lib_webview;

import com.tencent.smtt.sdk.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebViewCookieStore implements CookieJar {
    public final CookieManager cookieManager = CookieManager.getInstance();

    /**
     * Splits the stored cookie string on ';' into one entry per cookie; one that doesn't parse is
     * left out. No stored cookies gives an empty list.
     */
    @Override
    public List loadForRequest(HttpUrl url) {
        String value = cookieManager.getCookie(url.toString());
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }

        String[] cookies = value.split(";");
        List result = new ArrayList(cookies.length);
        for (String cookie : cookies) {
            Cookie parsed = Cookie.parse(url, cookie);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }


    /**
     * Each cookie is written separately under the URL's string form.
     */
    @Override
    public void saveFromResponse(HttpUrl url, List cookies) {
        String key = url.toString();
        for (Object cookie : cookies) {
            cookieManager.setCookie(key, cookie.toString());
        }
    }
}
