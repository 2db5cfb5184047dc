/*
 * Saves an image to the device gallery from a URL or a local path and reports the outcome through
 * ImageSaveCallback. saveImageFromUrl fills in a file name if one is missing, loads a Bitmap and
 * passes it to saveBitmap. saveBitmap uses a MediaStore insert on Android 10 and above, or a
 * direct file write under DCIM below it. Exceptions from either writer are caught in saveBitmap
 * and turned into onFail with the exception's message. The callbacks run on the thread that called
 * in.
 */
package cc.dormerex.lib_album;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import app.files.FileInfo;
import images.ImageUtils;

public abstract class ImageSaver {
    public interface ImageSaveCallback {
        void onSuccess();

        void onFail(String message);
    }

    public static boolean saveToLegacyStorage(Activity activity, Bitmap bitmap, String fileName) throws IOException {
        String dir;
        // Two specific Build.BRAND values get DCIM/Camera/; every other device writes straight
        // into DCIM/.
        if (Build.BRAND.equals("xiaomi")) {
            dir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        } else if (Build.BRAND.equalsIgnoreCase("Huawei")) {
            dir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        } else {
            dir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        }
        String path = dir + fileName;
        File file = new File(path);
        String basePath = new File(dir).getCanonicalPath();
        // Comparing canonical paths rejects names that escape the directory: "../x.jpg" resolves
        // outside DCIM and throws, which saveBitmap reports through onFail.
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("invalid file name: " + fileName);
        }
        if (file.exists()) {
            // An existing file with the same name is replaced rather than given a new name.
            file.delete();
        }
        FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            out.flush();
            out.close();
            bitmap.recycle();//用完释放资源
        }
        //保存图片后发送广播通知更新相册
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean saveToMediaStore(Activity activity, Bitmap bitmap, String fileName) throws IOException {
        //插入图库
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");

        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            final OutputStream os = activity.getContentResolver().openOutputStream(uri);
            if (os != null) {
                // Quality 100 here versus 90 in the legacy path, so the same source can produce
                // different file sizes depending on the Android version.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
                //尝试释放内存
                bitmap.recycle();
                return true;
            }
        }
        // Reached when the resolver returns no row or no stream; saveBitmap maps this to
        // onFail("save image error").
        return false;
    }

    // 在Android 10兼容
    public static void saveBitmap(Activity activity, Bitmap bitmap, String fileName, ImageSaveCallback callback) {
        try {
            if (TextUtils.isEmpty(fileName)) {
                // Fallback name: time 1562918695643 and random 96 give IMG_1562918695643_96.jpeg.
                long currentTime = new Date().getTime();
                int randomNum = new Random().nextInt(100);
                //for example IMG_1562918695643_96.jpeg
                fileName = "IMG_" + currentTime + "_" + randomNum + ".jpeg";
            }
            boolean success;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                success = saveToMediaStore(activity, bitmap, fileName);
            } else {
                success = saveToLegacyStorage(activity, bitmap, fileName);
            }
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFail("save image error");
            }
        } catch (Exception e1) {
            callback.onFail(e1.getMessage());
        }
    }


    public static void saveImageFromUrl(
            Activity activity,
            String url,
            String fileName,
            ImageSaveCallback callback
    ) {
        if (TextUtils.isEmpty(url)) {
            callback.onFail("image error");
            return;
        }
        if (TextUtils.isEmpty(fileName)) {
            FileInfo fileInfo = FileInfo.from(url);
            // Same IMG_<millis>_<0-99> pattern as saveBitmap, but with the extension FileInfo
            // derives from the source, so saveBitmap's own default is reached only by direct
            // callers.
            fileName = String.format("IMG_%s_%s.%s", new Date().getTime(), new Random().nextInt(100), fileInfo.getExtension());
        }
        // 加载 Bitmap
        Bitmap bitmap = url.startsWith("http") ? ImageUtils.fromUrl(url) : ImageUtils.fromPath(url);

        saveBitmap(activity, bitmap, fileName, callback);
    }
}
