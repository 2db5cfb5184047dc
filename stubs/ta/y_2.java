// Stand-in for OkHttp 4's OkHttpClient under the renamed name the code calls (x = newCall,
// y = newWebSocket, m().a() = cancel every call, j().a() = drop pooled connections); wraps a real
// okhttp3.OkHttpClient.
package ta;

import java.util.concurrent.TimeUnit;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class y_2 {
    private final OkHttpClient client;

    public y_2(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient unwrap() {
        return client;
    }

    public e_2 x(Request request) {
        return new e_2(client.newCall(request));
    }

    public g0_2 y(Request request, h0_2 listener) {
        WebSocket socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                listener.f(new g0_2(webSocket), new c0_2(response));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.d(new g0_2(webSocket), text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.e(new g0_2(webSocket), bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                listener.b(new g0_2(webSocket), code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                listener.a(new g0_2(webSocket), code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                listener.c(new g0_2(webSocket), t, response == null ? null : new c0_2(response));
            }
        });
        return new g0_2(socket);
    }

    public Dispatcher m() {
        return new Dispatcher();
    }

    public ConnectionPool j() {
        return new ConnectionPool();
    }

    /** The client's dispatcher: a = cancelAll. */
    public final class Dispatcher {
        public void a() {
            client.dispatcher().cancelAll();
        }
    }

    /** The client's connection pool: a = evictAll. */
    public final class ConnectionPool {
        public void a() {
            client.connectionPool().evictAll();
        }
    }

    /** OkHttpClient.Builder: e = cookieJar, c/P/S = connect/read/write timeout, N = ping interval, h = followRedirects, b = build. */
    public static final class a_2 {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public a_2 e(CookieJar jar) {
            builder.cookieJar(jar);
            return this;
        }

        public a_2 c(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public a_2 P(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public a_2 S(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public a_2 N(long interval, TimeUnit unit) {
            builder.pingInterval(interval, unit);
            return this;
        }

        public a_2 h(boolean followRedirects) {
            builder.followRedirects(followRedirects);
            return this;
        }

        public y_2 b() {
            return new y_2(builder.build());
        }
    }
}
