// Stand-in for OkHttp 4's WebSocket under the renamed name the code calls (b = send text,
// a = send bytes, f = close); wraps a real okhttp3.WebSocket.
package ta;

import okhttp3.WebSocket;
import okio.ByteString;

public final class g0_2 {
    private final WebSocket socket;

    public g0_2(WebSocket socket) {
        this.socket = socket;
    }

    public boolean b(String text) {
        return socket.send(text);
    }

    public boolean a(ByteString bytes) {
        return socket.send(bytes);
    }

    public boolean f(int code, String reason) {
        return socket.close(code, reason);
    }
}
