/*
 * Static loaders with no state. A URL goes through ApiClient, and a path argument is tried first
 * as a file, then as base64 text.
 */
package images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import api.ApiClient;

/**
 * Loads the bitmaps ImageSaver saves. Each returns null when nothing decodes.
 */
public class ImageUtils {

    public static Bitmap fromUrl(String url) {
        try (InputStream in = ApiClient.get(url).getBody().getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A file path, or else base64 text with or without a data: prefix.
     */
    public static Bitmap fromPath(String path) {
        if (new File(path).isFile()) {
            try (InputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        try {
            // Without a comma, indexOf gives -1 and the whole text is decoded;
            // "data:image/png;base64,..." keeps only what follows the comma.
            byte[] bytes = Base64.decode(path.substring(path.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
