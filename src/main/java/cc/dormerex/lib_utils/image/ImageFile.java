/*
 * Saves a bitmap, or a base64 string decoded by ImageHelper, as a JPEG in the shared DCIM area and
 * reports the outcome through OnAddImageListener. The public overloads fill in missing pieces and
 * funnel into the one that takes a Bitmap and a name. That overload asks for storage permissions
 * only below Android 10, then uses a MediaStore insert on Android 10 and later, or a direct file
 * write plus a media scan broadcast on older versions. The permission grant is remembered per
 * instance.
 */
package cc.dormerex.lib_utils.image;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public class ImageFile {
    private PermissionLauncher permissionLauncher;
    private boolean isGranted = false;

    public ImageFile(AppCompatActivity activity) {
        this.permissionLauncher = new PermissionLauncher(activity);
    }

    public void addImageToGallery(AppCompatActivity activity, String pic, OnAddImageListener onAddImageListener) {
        // A null string fails at once, without decoding or asking for permission.
        if (pic == null) {
            onAddImageListener.onFail();
            return;
        }
        Bitmap bitmap = ImageHelper.base64ToBitmap(pic);
        addImageToGallery(activity, bitmap, onAddImageListener);
    }

    public void addImageToGallery(AppCompatActivity activity, String pic, String picName, OnAddImageListener onAddImageListener) {
        if (pic == null) {
            onAddImageListener.onFail();
            return;
        }
        Bitmap bitmap = ImageHelper.base64ToBitmap(pic);
        addImageToGallery(activity, bitmap, picName, onAddImageListener);
    }

    public void addImageToGallery(AppCompatActivity activity, Bitmap bitmap, OnAddImageListener onAddImageListener) {
        // Example: a millisecond time of 1234 and a random 42 give IMG_1234_42.jpeg; the random
        // part lies in 0 to 99 and lowers the chance that two saves in the same millisecond share
        // a name.
        String picName = "IMG_" + new Date().getTime() + "_" + new Random().nextInt(100) + ".jpeg";
        addImageToGallery(activity, bitmap, picName, onAddImageListener);
    }

    public void addImageToGallery(AppCompatActivity activity, Bitmap bitmap, String picName, OnAddImageListener onAddImageListener) {
        // From Android 10 the MediaStore path is used, so no storage permission is requested;
        // below that the request runs until it is granted once per instance, and a denial reports
        // onFail and returns false to PermissionLauncher.
        if (isGranted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) onGrantedPermission(activity, bitmap, picName, onAddImageListener);
        else
            permissionLauncher.setPermissionMessage("存储")
                    .requestPermission(
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            new PermissionLauncher.OnPermissionResult() {
                                @Override
                                public void onSuccess() {
                                    isGranted = true;
                                    onGrantedPermission(activity, bitmap, picName, onAddImageListener);
                                }

                                @Override
                                public boolean onFail() {
                                    onAddImageListener.onFail();
                                    return false;
                                }
                            }
                    );
    }

    private void onGrantedPermission(AppCompatActivity activity, Bitmap bitmap, String picName, OnAddImageListener onAddImageListener) {
        // Turns the boolean from _addImage into exactly one listener call.
        if (_addImage(activity, bitmap, picName)) onAddImageListener.onSuccess();
        else onAddImageListener.onFail();
    }


    /**
     * 添加图片到相册
     *
     * @param bitmap 要添加的图片
     * @param picName 保存的名字
     */
    private boolean _addImage(AppCompatActivity activity, Bitmap bitmap, String picName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return _addImageQ(activity, bitmap, picName);
        } else {
            return _addImageP(activity, bitmap, picName);
        }
    }

    private boolean _addImageP(AppCompatActivity activity, Bitmap bitmap, String picName) {
        String imgPath;
        // Two specific brand values get the DCIM/Camera folder; every other device writes straight
        // into DCIM under external storage.
        if (Build.BRAND.equals("xiaomi")) { // 小米手机
            imgPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
        } else if (Build.BRAND.equalsIgnoreCase("Huawei")) { // 华为手机
            imgPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
        } else { // 其他手机
            imgPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + picName;
        }

        File file = new File(imgPath);
        // An existing file with the same name is deleted so the new JPEG replaces it.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // JPEG quality is 90 here, while the MediaStore path uses 100.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) { // 把位图压缩写入文件
                fos.flush(); // 清除文件流残余
                fos.close(); // 关闭资源
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // 通知图库更新
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imgPath)));
        return true;
    }

    private boolean _addImageQ(AppCompatActivity activity, Bitmap bitmap, String picName) {
        Log.i("Image", "QQ");
        try {
            ContentValues values = new ContentValues();
            // The row is created in MediaStore under DCIM/ with the given display name; the image
            // bytes are then written through the URI the resolver returns.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, picName);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri insertUri = activity.getContentResolver().insert(external, values);
            // A null URI or stream, or any exception while writing, falls through to return false
            // so the caller reports onFail.
            if (insertUri != null) {
                OutputStream outputStream = activity.getContentResolver().openOutputStream(insertUri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public interface OnAddImageListener {
        void onSuccess();

        void onFail();
    }
}
