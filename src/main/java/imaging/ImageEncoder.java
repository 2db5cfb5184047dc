/*
 * setBitmap must come first: it fixes the width in bytes, the height and the packed dots that
 * getData later wraps in the ESC/POS header. Until it runs, getData gives a header with zero size
 * and no dots.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Vector;

/**
 * Turns a picture into ESC/POS bytes: the line spacing (ESC 3 n), then the picture as one raster
 * bit image (GS v 0), a set bit a black dot, each row padded to whole bytes.
 */
public class ImageEncoder {
    private int widthBytes;
    private int height;
    private byte[] raster = new byte[0];
    private byte spacing;

    /** Scales the picture to width dots, keeping its proportions, and reads its dots at once. */
    public void setBitmap(Bitmap bitmap, int width) {
        // E.g. an 800×600 picture scaled to 384 dots gives 600 × 384 / 800 = 288 rows.
        height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Rounds up to whole bytes: 384 dots give 48 bytes and 385 dots give 49.
        widthBytes = (width + 7) / 8;
        raster = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = scaled.getPixel(x, y);
                // Transparent is paper; otherwise dark (luminance below half) is a dot.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    // Dot x goes to byte x / 8 of its row, most significant bit first; e.g. x = 10
                    // sets 0x20 in byte 1.
                    raster[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // The scaled copy is recycled only when scaling made a new bitmap, so the caller's bitmap
        // stays usable.
        if (scaled != bitmap) scaled.recycle();
    }

    public void setSpacing(byte spacing) {
        this.spacing = spacing;
    }

    public Vector<Byte> getData() {
        Vector<Byte> data = new Vector<>();
        for (int b : new int[]{0x1B, 0x33, spacing, 0x1D, 0x76, 0x30, 0x00,
                widthBytes & 0xFF, widthBytes >> 8, height & 0xFF, height >> 8}) {
            data.add((byte) b);
        }
        for (byte b : raster) {
            data.add(b);
        }
        return data;
    }
}
