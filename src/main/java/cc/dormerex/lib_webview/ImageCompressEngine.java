/*
 * Implements the picture library's CompressFileEngine hook. onStartCompress passes the source URIs
 * and the number 100 to a builder chain from the tb package, and supplies three callbacks. The
 * first names each output file, the second is a per-path filter, and the third reports each
 * outcome back to the library's key-value listener. Every source that reaches the third callback
 * yields one listener call, with a file path on success or null on failure.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;

import tb.f_2;
import tb.i_2;
import tb.j_2;

public class ImageCompressEngine implements CompressFileEngine {

    @Override
    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener listener) {
        f_2.k(context).r(source).m(100)
                .t(new j_2() {
                    @Override
                    public String a(String source) {
                        // Takes everything from the last dot in the whole source string, so
                        // "a/b.png" gives ".png". A source with no dot falls back to ".jpg",
                        // giving a name like the created "CMP_" name plus ".jpg".
                        int indexOf = source.lastIndexOf(".");
                        String extension = indexOf != -1 ? source.substring(indexOf) : ".jpg";
                        return DateUtils.getCreateFileName("CMP_") + extension;
                    }
                }).l(new tb.b_2() {
                    @Override
                    public boolean a(String path) {
                        // True whenever isUrlHasGif rejects the path, through the second clause. A
                        // gif path passes only if it also counts as an image URL and does not
                        // start with http.
                        return (PictureMimeType.isUrlHasImage(path) && !PictureMimeType.isHasHttp(path))
                                || !PictureMimeType.isUrlHasGif(path);
                    }
                }).s(new i_2() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void a(String source, File compressFile) {
                        // A null listener means results are dropped without error.
                        if (listener != null) {
                            listener.onCallback(source, compressFile.getAbsolutePath());
                        }
                    }

                    @Override
                    public void b(String source, Throwable e) {
                        if (listener != null) {
                            // On failure the source is still reported, with a null path, so the
                            // listener gets an answer for this source either way.
                            listener.onCallback(source, null);
                        }
                    }
                }).n();
    }
}
