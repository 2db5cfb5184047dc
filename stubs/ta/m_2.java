// Stand-in for OkHttp 4's Cookie under the renamed name the code calls (f = parse); wraps a real
// okhttp3.Cookie.
package ta;

import okhttp3.Cookie;

public final class m_2 {
    private final Cookie cookie;

    public m_2(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie unwrap() {
        return cookie;
    }

    /** Returns null when the text is not a valid cookie for the url. */
    public static m_2 f(u_2 url, String setCookie) {
        Cookie parsed = Cookie.parse(url.unwrap(), setCookie);
        return parsed == null ? null : new m_2(parsed);
    }

    @Override
    public String toString() {
        return cookie.toString();
    }
}
