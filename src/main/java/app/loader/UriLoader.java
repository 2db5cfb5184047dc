/*
 * Opens an InputStream for a Uri through o4.c_2.f and keys the load with an h5.b_2 built from the
 * same uri. Only the application Context is kept, so the Context passed in is not retained by the
 * loader.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import app.transform.i_2;

import t4.n_2;
import t4.o_2;
import t4.r_2;

public class UriLoader implements n_2<Uri, InputStream> {
    public final Context context;
    public UriLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public n_2.a_2<InputStream> a(Uri uri, int width, int height,
                              i_2 options) {
        // Returns null, so no load is offered, when o4.b_2.d gives false for the width and height.
        // Otherwise the stream comes from o4.c_2.f.
        return o4.b_2.d(width, height) ? new n_2.a_2<>(new h5.b_2(uri), o4.c_2.f(context, uri)) : null;
    }

    @Override
    public boolean b(Uri uri) {
        // Which Uris this loader takes is decided wholly by o4.b_2.a.
        return o4.b_2.a(uri);
    }

    public static class UriLoaderFactory implements o_2<Uri, InputStream> {
        public final Context context;

        public UriLoaderFactory(Context context) {
            // Stored as given; each UriLoader built from it narrows it to the application Context.
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> c(r_2 factory) {
            return new UriLoader(context);
        }
    }
}
