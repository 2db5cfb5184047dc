/*
 * Exposes a web-page plugin named "Album" that checks storage read permission, opens the gallery
 * picker and returns the chosen image as a scaled base64 JPEG data URL, and saves a base64 image
 * through Base64Saver. Methods that need permission request the storage alias and continue in a
 * callback that the plugin framework finds by its string name, so those strings must match the
 * method names. The picker result arrives in openAlbumPickerActivityResultCallback. Every
 * permission check uses the shared storageAlias.
 */
package cc.dormerex.lib_app.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Keep;

import annotation.ActivityResultMarker;
import annotation.PermissionCallbackMarker;
import annotation.PermissionMarker;
import annotation.PluginMarker;

import cc.dormerex.lib_webview.JsonObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethodMarker;

import com.tencent.smtt.sdk.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;

import v2.ImageUtils;

@PluginMarker(
        name = "Album",
        permissions = {
                @PermissionMarker(alias = "STORAGE_IMAGES", strings = android.Manifest.permission.READ_MEDIA_IMAGES),
                @PermissionMarker(alias = "STORAGE_EXTERNAL", strings = android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
)
@SuppressLint("InlinedApi")
public class AlbumCapPlugin extends Plugin {
    // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES, and older versions use
    // READ_EXTERNAL_STORAGE; both strings must match an alias in the PluginMarker annotation.
    public static final String storageAlias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "STORAGE_IMAGES"
            : "STORAGE_EXTERNAL";

    // Turns ".ext" entries into MIME types and drops duplicates.
    private String[] toMimeTypes(String[] types) {
        List<String> mimeTypes = new ArrayList<>();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        for (String type : types) {
            if (type.startsWith(".")) {
                String extension = type.substring(1);
                // An extension the map does not know returns null and is skipped.
                String mimeType = mime.getMimeTypeFromExtension(extension);
                if (mimeType != null && !mimeTypes.contains(mimeType)) mimeTypes.add(mimeType);
            } else if (!mimeTypes.contains(type)) {
                mimeTypes.add(type);
            }
        }
        return mimeTypes.toArray(new String[0]);
    }

    private void saveBase64Image(PluginCall call) {
        String base64 = call.getString("base64");
        String name = call.getString("name");
        // A null or empty base64 string rejects before any save, while a null name is passed on
        // unchanged.
        if (base64 == null || TextUtils.isEmpty(base64)) {
            call.reject("base64 error");
            return;
        }
        // The call is resolved or rejected only inside this asynchronous callback.
        Base64Saver.saveBase64(getActivity(), base64, name, new Base64Saver.Base64SaveCallback() {
            @Override
            public void onSuccess() {
                call.resolve();
            }

            @Override
            public void onFailure(String errorMessage) {
                call.reject(errorMessage);
            }
        });
    }

    @Keep
    @PluginMethodMarker
    public void getPermissions(PluginCall call) {
        // When permission is already granted, the call resolves with granted true and no prompt is
        // shown.
        if (getPermissionState(storageAlias) != PermissionState.GRANTED) {
            requestPermissionForAlias(storageAlias, call, "getPermissionsPermissionsCallback");
        } else {
            JsonObject json = new JsonObject();
            json.put("granted", true);
            call.resolveWithData(json);
        }
    }

    @Keep
    @PermissionCallbackMarker
    private void getPermissionsPermissionsCallback(PluginCall call) {
        // The state is read again after the prompt, and a denial resolves with granted false
        // instead of rejecting.
        boolean granted = getPermissionState(storageAlias) == PermissionState.GRANTED;
        JsonObject json = new JsonObject();
        json.put("granted", granted);
        call.resolveWithData(json);
    }

    @Keep
    @PluginMethodMarker
    public void openAlbumPicker(PluginCall call) {
        String acceptStr = call.getStringOrDefault("accept", "image/*");
        // The default covers a missing key, and this line also covers a key that is present but
        // empty.
        if (acceptStr == null || TextUtils.isEmpty(acceptStr)) acceptStr = "image/*";
        String[] types = acceptStr.split(",");
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        types = toMimeTypes(types);
        // The MIME types are joined into one type string, so ".jpg,.png" becomes
        // "image/jpeg,image/png".
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TextUtils.join(",", types));
        startActivityForResult(call, intent, "openAlbumPickerActivityResultCallback");
    }

    @Keep
    @ActivityResultMarker
    private void openAlbumPickerActivityResultCallback(PluginCall call, ActivityResult result) {
        // A cancelled picker (RESULT_CANCELED, 0) rejects with "open album error: 0".
        if (result.getResultCode() == Activity.RESULT_OK) {
            JsonObject json = new JsonObject();
            try {
                // Any exception in this block, including missing intent data, rejects the call
                // with the exception message.
                Uri uri = result.getData().getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                Bitmap newBitmap = ImageUtils.scaleBitmap(bitmap, 1920.0F, 500);

                // The width and height returned are those of the scaled bitmap, not the original.
                String base64 = "data:image/jpg;base64," + ImageUtils.encodeBase64(newBitmap);
                json.putString("value", base64);
                json.put("width", newBitmap.getWidth());
                json.put("height", newBitmap.getHeight());
                // Both bitmaps are recycled only after their size and encoding have been read,
                // because a recycled bitmap can no longer be used.
                bitmap.recycle();
                newBitmap.recycle();
                call.resolveWithData(json);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        } else {
            call.reject("open album error: " + result.getResultCode());
        }
    }

    @Keep
    @PluginMethodMarker
    public void saveAlbum(PluginCall call) {
        // With permission already granted, the image is saved at once; otherwise saving resumes in
        // storagePermissionsCallback after the prompt.
        if (getPermissionState(storageAlias) == PermissionState.GRANTED) {
            saveBase64Image(call);
        } else {
            requestPermissionForAlias(storageAlias, call, "storagePermissionsCallback");
        }
    }

    @Keep
    @PermissionCallbackMarker
    private void storagePermissionsCallback(PluginCall call) {
        if (getPermissionState(storageAlias) == PermissionState.GRANTED) {
            saveBase64Image(call);
        } else {
            // Unlike getPermissions, a denial here rejects the call.
            call.reject("User denied permission");
        }
    }
}
