/*
 * Runs a face liveness or face detection screen and returns the captured value, optionally
 * encrypted. start obtains the camera permission once and remembers it. launchLiveness checks that
 * the face SDK is initialized, clears the shared ConfigHolder value and opens the screen. After
 * RESULT_OK, handleResult reads the value back from ConfigHolder, not from the result intent.
 * Clearing the holder before each launch keeps an older value from being returned.
 */
package cc.dormerex.lib_auth.face;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import permission.PermissionRequester;

import cc.dormerex.lib_auth.face.view.FaceDetectExpActivity;
import cc.dormerex.lib_auth.face.view.FaceLivenessExpActivity;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.utils.Base64Utils;

import app.config.ConfigHolder;

import androidx.annotation.Keep;

import cc.dormerex.lib_auth.rsa.RsaUtils;

import cc.dormerex.lib_utils.launch.ActivityLauncher;

public class FaceLiveness {

    public final String logTag = "FaceLiveness";
    public ComponentActivity activity;
    public ActivityLauncher activityLauncher;
    public PermissionRequester permissionHelper;
    public boolean cameraGranted = false;


    public FaceLiveness(ComponentActivity activity) {
        bindActivity(activity);
    }

    public final void bindActivity(ComponentActivity activity) {
        this.activity = activity;
        activityLauncher = new ActivityLauncher(activity);
        permissionHelper = new PermissionRequester(activity);
    }

    @Keep
    public interface FaceLivenessback {
        void onSuccess(String value);
        void onFail();
    }

    /**
     * A missing or empty value still counts as success, with an empty string. Any exception during
     * decoding or encryption, including unboxing a null encrypt flag, is caught and also reported
     * as success with an empty string, so an empty string means no usable result.
     */
    public static void handleResult(FaceLivenessback callback, Boolean encrypt, ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK){
            String value = ConfigHolder.getInstance().getValue();
            if(value == null || "".equals(value)){
                callback.onSuccess("");
                return;
            }
            try {
                if(encrypt){
                    // The value is Base64-decoded and the raw bytes are passed to
                    // RsaUtils.encrypt.
                    callback.onSuccess(RsaUtils.encrypt(Base64Utils.decode(value, Base64.DEFAULT)));
                } else {
                    callback.onSuccess(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onSuccess("");
            }
        } else {
            // Any non-OK code, such as the user backing out, reports failure.
            callback.onFail();
        }
    }

    public final void launchLiveness(FaceLivenessback callback, Boolean encrypt) {
        if(FaceSDKManager.getInstance().getInitFlag()){
            // A non-empty action list from FaceLivenessHelper opens the action-based liveness
            // screen. The empty list produced for a count of 1 or less opens the plain detection
            // screen.
            Class clazz = FaceLivenessHelper.getLivenessTypes().size() > 0 ? FaceLivenessExpActivity.class : FaceDetectExpActivity.class;
            Intent intent = new Intent(activity, clazz);
            ConfigHolder.getInstance().setValue("");
            activityLauncher.launch(intent, result -> handleResult(callback, encrypt, result));
        } else {
            // Without a finished SDK initialization the screen is never opened, and failure is
            // reported at once.
            callback.onFail();
        }
    }

    @Keep
    public void start(FaceLivenessback callback, Boolean encrypt){

        if (cameraGranted) {
            launchLiveness(callback, encrypt);
        } else {
            permissionHelper.withRationale("相机", "人脸识别").request(Manifest.permission.CAMERA, new PermissionRequester.PermissionCallback2() {
                @Override
                public void onSuccess() {
                    // Remembered so that later calls on this instance skip the prompt.
                    cameraGranted = true;
                    launchLiveness(callback, encrypt);
                }

                @Override
                public boolean onFail() {
                    callback.onFail();
                    return false;
                }
            });
        }
    }

    @Keep
    public void start(FaceLivenessback callback) {
        // The one-argument form turns encryption on.
        this.start(callback,true);
    }

}
