/*
 * Adapts java.net.URL models to whatever loader the multi-factory holds for h_2 to InputStream.
 * Each URL is wrapped in a new h_2 and the call is forwarded, so sizing, options and fetching all
 * follow that delegate.
 */
package app.loader;

import java.io.InputStream;
import java.net.URL;

import app.transform.i_2;

import t4.h_2;
import t4.n_2;
import t4.o_2;
import t4.r_2;

public class UrlLoader implements n_2<URL, InputStream> {
    public final n_2<h_2, InputStream> delegate;

    public UrlLoader(n_2<h_2, InputStream> delegate) {
        this.delegate = delegate;
    }

    @Override
    public n_2.a_2<InputStream> a(URL url, int width, int height, i_2 options) {
        return delegate.a(new h_2(url), width, height, options);
    }

    @Override
    public boolean b(URL url) {
        // Every URL is accepted without asking the delegate's b.
        return true;
    }


    /**
     * Factory for loading {@link InputStream}s from {@link URL}s.
     */
    public static class UrlLoaderFactory implements o_2<URL, InputStream> {

        @Override
        public n_2<URL, InputStream> c(r_2 factory) {
            // The delegate is looked up once, when the loader is built, from the factory's entry
            // for h_2 to InputStream.
            return new UrlLoader(factory.d(h_2.class, InputStream.class));
        }

    }
}
