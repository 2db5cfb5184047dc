// Stand-in for OkHttp 4's OkHttpClient under the renamed name the code calls (x = newCall,
// y = newWebSocket, m().a() = cancel every call, j().a() = drop pooled connections); wraps a real
// okhttp3.OkHttpClient.
package ta;

import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class y_2 {
    private final OkHttpClient client;

    public y_2(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient unwrap() {
        return client;
    }

    public Call x(Request request) {
        return client.newCall(request);
    }

    public WebSocket y(Request request, WebSocketListener listener) {
        return client.newWebSocket(request, listener);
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
