// Stand-in for OkHttp 4's HttpUrl under the renamed name the code calls; wraps a real okhttp3.HttpUrl.
package ta;

import okhttp3.HttpUrl;

public final class u_2 {
    private final HttpUrl url;

    public u_2(HttpUrl url) {
        this.url = url;
    }

    public HttpUrl unwrap() {
        return url;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
