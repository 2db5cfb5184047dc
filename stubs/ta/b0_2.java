// Stand-in for OkHttp 4's RequestBody under the renamed name the code calls (c = create from a
// string); wraps a real okhttp3.RequestBody.
package ta;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class b0_2 {
    private final RequestBody body;

    public b0_2(RequestBody body) {
        this.body = body;
    }

    public RequestBody unwrap() {
        return body;
    }

    public static b0_2 c(String content, MediaType type) {
        return new b0_2(RequestBody.create(content, type));
    }
}
