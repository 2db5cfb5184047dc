// Stand-in for OkHttp 4's Call under the renamed name the code calls (U = execute, V = enqueue);
// wraps a real okhttp3.Call.
package ta;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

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

    /** The callback runs on OkHttp's thread. */
    public void V(f_2 callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                callback.onFailure(e_2.this, e);
            }

            @Override
            public void onResponse(Call done, Response response) throws IOException {
                callback.onResponse(e_2.this, new c0_2(response));
            }
        });
    }
}
