package cc.dormerex.lib_webview;

import com.tencent.smtt.sdk.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ta.m_2;
import ta.n_2;
import ta.u_2;

public final class WebViewCookieStore implements n_2 {
    public final CookieManager cookieManager = CookieManager.getInstance();

    /**
     * Splits the stored cookie string on ';' into one entry per cookie. No stored cookies gives an
     * empty list.
     */
    @Override
    public List b(u_2 url) {
        String value = cookieManager.getCookie(url.toString());
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }

        String[] cookies = value.split(";");
        List result = new ArrayList(cookies.length);
        for (String cookie : cookies) {
            result.add(m_2.f(url, cookie));
        }
        return result;
    }


    /**
     * Each cookie is written separately under the URL's string form.
     */
    @Override
    public void a(u_2 url, List cookies) {
        String key = url.toString();
        for (Object cookie : cookies) {
            cookieManager.setCookie(key, cookie.toString());
        }
    }
}
