// Stand-in for OkHttp 4's Response under the renamed name the code calls (j = header, a = body,
// n = isSuccessful, g = code, o = message, m = headers, close); wraps a real okhttp3.Response.
package ta;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class c0_2 {
    private final Response response;

    public c0_2(Response response) {
        this.response = response;
    }

    public Response unwrap() {
        return response;
    }

    public int g() {
        return response.code();
    }

    public String o() {
        return response.message();
    }

    public Headers m() {
        return response.headers();
    }

    public void close() {
        response.close();
    }

    public String j(String name) {
        return response.header(name);
    }

    public boolean n() {
        return response.isSuccessful();
    }

    /** Null when the response has no body. */
    public d0_2 a() {
        ResponseBody body = response.body();
        return body == null ? null : new d0_2(body);
    }
}
