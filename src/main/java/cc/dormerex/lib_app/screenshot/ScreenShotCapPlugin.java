/*
 * Watches the device's image store for new screenshots and sends each one to the web layer as a
 * `screenShotChange` event. The payload carries a scaled, base64-encoded copy of the image plus
 * its size, date and path. `start` and `stop` are callable from JavaScript, and `getPermissions`
 * only checks or requests the storage permission. Detection itself is done by the shared
 * `ScreenShotMonitor`, which this plugin attaches in `load`. The plugin stops the monitor on pause
 * and restarts it on resume unless the caller has stopped it. It keeps two flags so the monitor is
 * never started twice in a row.
 */
package cc.dormerex.lib_app.screenshot;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;
import util.ImageUtils;

@CapacitorPlugin(
        name = "ScreenShot",
        permissions = {
                @Permission(
                        alias = ScreenShotCapPlugin.STORAGE_IMAGES,
                        strings = {
                                android.Manifest.permission.READ_MEDIA_IMAGES
                        },
                        perm = "访问相册图片",
                        description = "为了识别您刚刚截取的屏幕截图并询问是否需要将截图用于问题反馈，我们需要访问设备存储。"
                ),
                @Permission(
                        alias = ScreenShotCapPlugin.STORAGE_EXTERNAL,
                        strings = {
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        perm = "访问存储空间",
                        description = "为了识别您刚刚截取的屏幕截图并询问是否需要将截图用于问题反馈，我们需要访问设备存储。"
                )
        }
)
@Keep
public class ScreenShotCapPlugin extends Plugin {
        // Event name that JavaScript listeners subscribe to; its payload is built in the listener
        // set by `startListenScreenShot`.
        private static final String EVENT_SCREEN_SHOT_CHANGE = "screenShotChange";
        public static final String STORAGE_IMAGES = "STORAGE_IMAGES";
        public static final String STORAGE_EXTERNAL = "STORAGE_EXTERNAL";
        // On API 33 and above this picks the `READ_MEDIA_IMAGES` alias, otherwise
        // `READ_EXTERNAL_STORAGE`. Every permission check and request below uses this value, so a
        // device is only ever asked for one of the two declared aliases.
        public static final String READ_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? STORAGE_IMAGES : STORAGE_EXTERNAL;
        // True from `startListenScreenShot` until `stopListenScreenShot`, so repeated starts do
        // not re-run the monitor's start.
        private boolean isHasScreenShotListener = false;
        // Set by `stop` and cleared by `start`, so `handleOnResume` respects an explicit stop.
        private boolean isStoppedByCaller = false;

        // Runs after the prompt raised by `start`. It is named by a string in
        // `requestPermissionForAlias`, so renaming it requires changing that string too.
        @Keep
        @PermissionCallback
        private void startListenScreenPermissionCallback(PluginCall call) {
                if (getPermissionState(READ_STORAGE) == PermissionState.GRANTED) {
                        startListenScreenShot();
                        call.success();
                } else {
                        call.sendError("缺少读取相册图片权限");
                }
        }

        private void startListenScreenShot() {
                // Calling this again while listening does nothing, so the monitor's start time and
                // seen paths are not reset mid-session.
                if (!isHasScreenShotListener) {
                        ScreenShotMonitor.getInstance().setListener(
                                info -> {
                                        try {
                                                // For each detection the file is decoded, scaled and
                                                // base64-encoded into a JPEG data URL, sent with
                                                // both the scaled and the original dimensions.
                                                Bitmap destBitmap =
                                                        ImageUtils.scaleBitmap(ImageUtils.decodeFile(info.getPath()), 1920.0F, 1024);
                                                String base64 = ImageUtils.bitmapToBase64(destBitmap);
                                                JsonParams jsonParams = new JsonParams();
                                                jsonParams.put("value", "data:image/jpg;base64," + base64);
                                                jsonParams.put("width", destBitmap.getWidth());
                                                jsonParams.put("height", destBitmap.getHeight());
                                                jsonParams.put("dateTaken", info.getDateTaken());
                                                jsonParams.put("originWidth", info.getWidth());
                                                jsonParams.put("originHeight", info.getHeight());
                                                jsonParams.put("path", info.getPath());
                                                notifyListeners(EVENT_SCREEN_SHOT_CHANGE, jsonParams, false);
                                                // The bitmap can be recycled once `notifyListeners`
                                                // returns, because the payload holds only the base64
                                                // string and the dimensions read from it.
                                                destBitmap.recycle();
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                });
                        ScreenShotMonitor.getInstance().start();
                        isHasScreenShotListener = true;
                }
        }

        private void stopListenScreenShot() {
                if (isHasScreenShotListener) {
                        ScreenShotMonitor.getInstance().stop();
                        isHasScreenShotListener = false;
                }
        }

        // Resolves with `granted` true at once if the permission is held; otherwise it prompts,
        // and the callback reports the outcome.
        @Keep
        @PluginMethod
        public void getPermissions(PluginCall call) {
                if (getPermissionState(READ_STORAGE) != PermissionState.GRANTED) {
                        requestPermissionForAlias(READ_STORAGE, call, "getPermissionsPermissionsCallback");
                } else {
                        JsonParams data = new JsonParams();
                        data.put("granted", true);
                        call.successWithData(data);
                }
        }

        @PermissionCallback
        @Keep
        public void getPermissionsPermissionsCallback(PluginCall call) {
                JsonParams data = new JsonParams();
                data.put("granted", getPermissionState(READ_STORAGE) == PermissionState.GRANTED);
                call.successWithData(data);
        }

        @Override
        public void handleOnPause() {
                // Observers are unregistered whenever the app pauses, so screenshots taken while
                // it is in the background are never reported.
                stopListenScreenShot();
                super.handleOnPause();
        }

        @Override
        public void handleOnResume() {
                // This resumes listening whenever the permission is held, whether or not start was
                // called, unless stop was called after the last start.
                if (!isStoppedByCaller && getPermissionState(READ_STORAGE) == PermissionState.GRANTED) {
                        startListenScreenShot();
                }
                super.handleOnResume();
        }

        @Override
        public void load() {
                // `startListenScreenShot` relies on the context and screen size set here.
                ScreenShotMonitor.getInstance().attach(getActivity());
        }

        @Keep
        @PluginMethod
        public void start(PluginCall call) {
                // Cleared before the permission check, so even a start that ends in denial lets
                // later resumes begin listening once the permission is granted.
                isStoppedByCaller = false;
                if (getPermissionState(READ_STORAGE) != PermissionState.GRANTED) {
                        requestPermissionForAlias(READ_STORAGE, call, "startListenScreenPermissionCallback");
                } else {
                        startListenScreenShot();
                        call.success();
                }
        }

        @Keep
        @PluginMethod
        public void stop(PluginCall call) {
                // Stays set until the next `start`, which keeps `handleOnResume` from restarting
                // the monitor.
                isStoppedByCaller = true;
                stopListenScreenShot();
                call.success();
        }
}
