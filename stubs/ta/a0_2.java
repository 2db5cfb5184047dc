// Stand-in for OkHttp 4's Request under the renamed name the code calls; wraps a real okhttp3.Request.
package ta;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class a0_2 {
    private final Request request;

    public a0_2(Request request) {
        this.request = request;
    }

    public Request unwrap() {
        return request;
    }

    /** header */
    public String d(String name) {
        return request.header(name);
    }

    /** Request.Builder: c = get, j = url, e = headers, a = addHeader, d = header, g = post, b = build. */
    public static final class a_2 {
        private final Request.Builder builder = new Request.Builder();

        public a_2 c() {
            builder.get();
            return this;
        }

        public a_2 j(String url) {
            builder.url(url);
            return this;
        }

        public a_2 e(Headers headers) {
            builder.headers(headers);
            return this;
        }

        public a_2 a(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public a_2 d(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public a_2 g(RequestBody body) {
            builder.post(body);
            return this;
        }

        public a0_2 b() {
            return new a0_2(builder.build());
        }
    }
}
