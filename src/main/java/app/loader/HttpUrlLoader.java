/*
 * Turns an h_2 model into an n_2.a_2 that pairs a key with Glide's HttpUrlFetcher. The load result
 * comes from that fetcher. The factory creates one m_2 cache of size 500 and passes that same
 * cache to every loader it returns, so all of them share one modelCache.
 */
package app.loader;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import java.io.InputStream;

import app.transform.i_2;

import t4.h_2;
import t4.m_2;
import t4.n_2;
import t4.o_2;
import t4.r_2;

public class HttpUrlLoader implements n_2<h_2, InputStream> {
    public static final n4.h_2 TIMEOUT = n4.h_2.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",2500);

    public final m_2<h_2, h_2> modelCache;

    public HttpUrlLoader(m_2<h_2, h_2> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public n_2.a_2<InputStream> a(h_2 model, int width, int height, i_2 options) {
        h_2 url = model;
        // When there is a cache, its a result replaces the model. On a miss (null), the model is
        // stored under itself through b and used as is. The size arguments to the cache are always
        // 0, so entries never depend on the requested width or height.
        if (modelCache != null) {
            url = modelCache.a(model, 0, 0);
            if (url == null) {
                modelCache.b(model, 0, 0,model);
                url = model;
            }
        }
        // The Integer read from the options under TIMEOUT is unboxed and passed as the fetcher's
        // timeout.
        int timeout = (Integer) options.c(TIMEOUT);
        return new n_2.a_2<>(url, new HttpUrlFetcher(url, timeout));
    }

    @Override
    public boolean b(h_2 model) {
        // Every h_2 model is accepted.
        return true;
    }

    /**
     * The default factory for {@link HttpUrlLoader}s.
     */
    public static class HttpUrlLoaderFactory implements o_2<h_2, InputStream> {
        /**
         * Created once per factory and handed to each loader that c builds.
         */
        public final m_2<h_2, h_2> modelCache = new m_2<>(500);

        @Override
        public n_2<h_2, InputStream> c(r_2 multiFactory) {
            return new HttpUrlLoader(modelCache);
        }

    }
}
