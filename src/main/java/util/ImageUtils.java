/*
 * Loads a bitmap from a file, shrinks it to fit a side length and a JPEG size budget, and encodes
 * it as unwrapped base64 JPEG at quality 90. toJpeg serves both as the size probe and as the final
 * encoder, so the size that is checked is the size of what gets sent.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for images sent to the page as JPEG base64.
 */
public class ImageUtils {
    public static final int QUALITY = 90;

    public static Bitmap decodeFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Scales down so the longer side is at most maxSide, then halves while the JPEG is over maxKb
     * kilobytes. A bitmap that already fits comes back as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxSide, int maxKb) {
        // For a 4000x3000 bitmap and maxSide 1000, scale is 1000/4000 = 0.25, giving 1000x750; a
        // 600x400 bitmap gets min(1, 1.67) = 1 and is never enlarged.
        float scale = Math.min(1f, maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap result = scaleBy(bitmap, scale);
        // Each pass halves the scale and rescales the original, not the last result, so resampling
        // never stacks. The side checks end the loop once a side reaches 1 px even if the JPEG is
        // still too big, and the 1024L factor makes the byte limit a long.
        while (toJpeg(result).length > maxKb * 1024L && result.getWidth() > 1 && result.getHeight() > 1) {
            scale /= 2;
            result = scaleBy(bitmap, scale);
        }
        return result;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        return Base64.encodeToString(toJpeg(bitmap), Base64.NO_WRAP);
    }

    private static Bitmap scaleBy(Bitmap bitmap, float scale) {
        // Returns the same object when no shrink is needed. Otherwise each side is rounded and
        // kept at least 1 px, so 3x1000 at 0.1 becomes 1x100.
        if (scale >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        return out.toByteArray();
    }
}
