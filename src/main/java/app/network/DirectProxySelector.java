/*
 * Proxy selector that sends every connection straight to its host: select returns a one-entry list
 * holding NO_PROXY for any non-null URI, and connectFailed does nothing. A shared INSTANCE is
 * provided.
 */
package app.network;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class DirectProxySelector extends ProxySelector {
    public static final DirectProxySelector INSTANCE = new DirectProxySelector();

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

    }

    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }
}
