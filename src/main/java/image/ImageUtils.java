/*
 * Static helpers whose only state is the application context from init. Bitmaps come from a URL or
 * a file, are scaled down to a side limit for thumbnails, and leave as a JPEG file under shareData
 * or as PNG base64.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Bitmaps for WeChat shares: loading, thumbnails (WeChat takes a message thumbnail up to 32 KB
 * and a mini program cover up to 128 KB), saving for a FileProvider URI, and PNG base64.
 */
public class ImageUtils {
    public static Context context;

    public static void init(Context context) {
        // Stores the application context, so the static field does not keep an activity alive.
        ImageUtils.context = context.getApplicationContext();
    }

    /**
     * Null when the download or the decoding fails.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream returns null for data that is not an image, so a null result can also
            // follow a successful download.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when there is no image at path.
     */
    public static Bitmap getBitmapFromPath(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap compressThumb(Bitmap bitmap) {
        return scaleDown(bitmap, 150);
    }

    public static Bitmap compressMiniProgramThumb(Bitmap bitmap) {
        return scaleDown(bitmap, 500);
    }

    /**
     * The bitmap scaled so that its longer side is at most maxSide.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        // Never scales up. E.g. 600×400 with a limit of 150 gives a scale of 150/600 = 0.25 and a
        // 150×100 bitmap, while 100×80 gives a scale of 1 and keeps its size.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side is at least one pixel, so a very thin image does not round a side to 0; e.g.
        // 3000×5 at scale 0.05 keeps a height of 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Saves a JPEG as name in the shareData folder of the app's external files, where the
     * FileProvider serves it; null on failure.
     */
    public static File saveBitmap(Context ctx, Bitmap bitmap, String name) {
        File dir = new File(ctx.getExternalFilesDir(null), "shareData");
        File file = new File(dir, name);
        // The folder is made before the stream opens, and an existing file of that name is
        // overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line. PNG is lossless, so the quality of 100 has no
        // effect.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
