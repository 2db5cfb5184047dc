// Stand-in for OkHttp 4's ResponseBody under the renamed name the code calls (a = byteStream,
// i = string); wraps a real okhttp3.ResponseBody.
package ta;

import java.io.IOException;
import java.io.InputStream;
import okhttp3.ResponseBody;

public final class d0_2 {
    private final ResponseBody body;

    public d0_2(ResponseBody body) {
        this.body = body;
    }

    public InputStream a() {
        return body.byteStream();
    }

    public String i() throws IOException {
        return body.string();
    }
}
