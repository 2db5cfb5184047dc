// Stand-in for OkHttp 4's Headers under the renamed name the code calls; wraps a real okhttp3.Headers.
package ta;

import okhttp3.Headers;

public final class t_2 {
    private final Headers headers;

    public t_2(Headers headers) {
        this.headers = headers;
    }

    public Headers unwrap() {
        return headers;
    }

    @Override
    public String toString() {
        return headers.toString();
    }

    /** Headers.Builder: a = add, e = get, d = build. */
    public static final class a_2 {
        private final Headers.Builder builder = new Headers.Builder();

        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public String e(String name) {
            return builder.get(name);
        }

        public t_2 d() {
            return new t_2(builder.build());
        }
    }
}
