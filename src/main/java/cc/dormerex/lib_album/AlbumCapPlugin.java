/*
 * Bridges web calls under the plugin name Album to image and video saving: saveAlbum hands work to
 * ImageSaver and saveVideoAlbum to VideoSaver. Each method reads its arguments from the PluginCall
 * and answers through that same call. Below Android 10, an image save first checks the
 * WRITE_STORAGE alias. If that is not granted, it requests it and resumes in
 * saveAlbumPermissionCallback, which checks the state again. Video saving is refused outright
 * below Android 10, so it never needs the storage permission.
 */
package cc.dormerex.lib_album;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "Album",
        permissions = {
                @Permission(
                        strings = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        alias = AlbumCapPlugin.WRITE_STORAGE,
                        perm = "存储",
                        description = "为了保存图片到相册，我们需要访问设备存储。"
                ),
        }
)
@Keep
public class AlbumCapPlugin extends Plugin {
    // Alias that links the storage permission in the annotation to the state checks and the
    // request; it must match the alias given in @Permission.
    public static final String WRITE_STORAGE = "WRITE_STORAGE";

    // Referred to by its string name in requestPermissionForAlias, so renaming this method breaks
    // the resume after the permission dialog.
    @PermissionCallback
    @Keep
    private void saveAlbumPermissionCallback(PluginCall call) {
        // 检查权限结果
        if (getPermissionState(WRITE_STORAGE) == PermissionState.GRANTED) {
            saveImageFile(call);
        } else {
            call.sendError("User denied permission");
        }
    }

    private void saveImageFile(PluginCall call) {
        String base64 = call.getString("base64");
        String imgUrl = call.getString("imgUrl");
        String fileName = call.getString("name");
        if (TextUtils.isEmpty(base64) && TextUtils.isEmpty(imgUrl)) {
            call.sendError("base64 or imgUrl error");
            return;
        }
        // base64 wins when both are given; ImageSaver receives either value as one path string and
        // picks a loader by whether it starts with "http".
        String path = TextUtils.isEmpty(base64) ? imgUrl : base64;
        ImageSaver.saveImageFromUrl(getActivity(), path, fileName, new ImageSaver.ImageSaveCallback() {
            @Override
            public void onSuccess() {
                JsonParams data = new JsonParams();
                data.put("status", "success");
                data.put("message", "");
                call.successWithData(data);
            }

            @Override
            public void onFail(String errorMsg) {
                // A failed save still resolves the call, with status "fail" and the message,
                // whereas missing input above rejects it through sendError.
                JsonParams data = new JsonParams();
                data.put("status", "fail");
                data.put("message", errorMsg);
                call.successWithData(data);
            }
        });
    }

    private void saveVideoFile(PluginCall call) {
        String videoUrl = call.getString("videoUrl");
        // videoUrl takes precedence; the url key is only read when videoUrl is empty.
        String url = TextUtils.isEmpty(videoUrl) ? call.getString("url") : videoUrl;
        String fileName = call.getString("name");
        if (TextUtils.isEmpty(url)) {
            call.sendError("videoUrl or url error");
            return;
        }
        String userAgent = call.getString("userAgent");
        String cookie = call.getString("cookie");
        VideoSaver.saveVideo(getActivity(), url, fileName, userAgent, cookie, new VideoSaver.VideoSaveCallback() {
            @Override
            public void onSuccess() {
                JsonParams data = new JsonParams();
                data.put("status", "success");
                data.put("message", "");
                call.successWithData(data);
            }

            @Override
            public void onFail(String errorMsg) {
                // Unlike images, video failures reject the call, using a default message when
                // VideoSaver supplies none.
                call.sendError(TextUtils.isEmpty(errorMsg) ? "save video error" : errorMsg);
            }
        });
    }

    @PluginMethod
    @Keep
    public void saveAlbum(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android 10 以上不需要权限 直接使用MediaStore
            saveImageFile(call);
        } else {
            if (getPermissionState(WRITE_STORAGE) == PermissionState.GRANTED) {
                saveImageFile(call);
            } else {
                // Leaves the call open; the callback method named here finishes it once the user
                // answers.
                requestPermissionForAlias(WRITE_STORAGE, call, "saveAlbumPermissionCallback");
            }
        }
    }

    @PluginMethod
    @Keep
    public void saveVideoAlbum(PluginCall call) {
        // Checked here and again in VideoSaver.saveVideo, since the download only has a MediaStore
        // path, which requires Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.sendError("当前系统版本暂不支持下载视频");
            return;
        }
        saveVideoFile(call);
    }
}
