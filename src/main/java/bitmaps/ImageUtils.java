package bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageUtils {
    /**
     * The page's Base64 image (a "data:image/...;base64," prefix is allowed); null when it is no
     * image.
     */
    public static Bitmap loadBitmap(String content) {
        try {
            byte[] bytes = Base64.decode(content.substring(content.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
