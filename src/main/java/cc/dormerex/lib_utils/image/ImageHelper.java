/*
 * Converts images between byte arrays, base64 text and Bitmaps, and shrinks Bitmaps to a size
 * limit. base64ToBitmap decodes the text to bytes and hands them to byteToBitmap, and bitmapToByte
 * encodes a Bitmap back to JPEG bytes.
 */
package cc.dormerex.lib_utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageHelper {

    public static Bitmap byteToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Takes plain base64 or a data URL ("data:image/png;base64,..."); null when the bytes are no image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        // With no comma, indexOf gives -1, so the substring starts at 0 and the whole text is
        // decoded.
        return byteToBitmap(Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT));
    }

    /**
     * Scales down to fit within maxWidth x maxHeight, keeping the aspect ratio; a smaller image is
     * returned as it is.
     */
    public static Bitmap compressImage(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio governs: 4000x3000 into 1000x1000 gives min(0.25, 0.333) = 0.25, so
        // the result is 1000x750.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 of 100; any transparency is lost because JPEG has no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
