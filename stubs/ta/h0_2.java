// Stand-in for OkHttp 4's WebSocketListener under the renamed name the code calls (f = open,
// d = text, e = bytes, b = closing, a = closed, c = failure); y_2.y hands OkHttp's calls on to it.
package ta;

import okio.ByteString;

public abstract class h0_2 {
    public void f(g0_2 webSocket, c0_2 response) {
    }

    public void d(g0_2 webSocket, String text) {
    }

    public void e(g0_2 webSocket, ByteString bytes) {
    }

    public void b(g0_2 webSocket, int code, String reason) {
    }

    public void a(g0_2 webSocket, int code, String reason) {
    }

    public void c(g0_2 webSocket, Throwable t, c0_2 response) {
    }
}
