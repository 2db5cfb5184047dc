// Stand-in for OkHttp 4's Call under the renamed name the code calls (U = execute); wraps a real
// okhttp3.Call.
package ta;

import java.io.IOException;
import okhttp3.Call;

public final class e_2 {
    private final Call call;

    public e_2(Call call) {
        this.call = call;
    }

    public Call unwrap() {
        return call;
    }

    public c0_2 U() throws IOException {
        return new c0_2(call.execute());
    }
}
