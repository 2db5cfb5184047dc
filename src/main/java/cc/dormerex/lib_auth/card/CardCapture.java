/*
 * Runs the card capture screen and turns its activity result into a callback. start first makes
 * sure the camera permission is held. It asks through the permission requester and records success
 * in cameraGranted. launch then opens CardCaptureActivity with the requested type, and
 * handleResult reads the two image extras back. bindActivity must run before start, because launch
 * and the permission request use the launcher and requester it builds.
 */
package cc.dormerex.lib_auth.card;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;

import permission.PermissionRequester;

import androidx.annotation.Keep;

import cc.dormerex.lib_utils.launch.ActivityLauncher;

public class CardCapture {

    public ComponentActivity activity;
    public ActivityLauncher activityLauncher;
    public PermissionRequester permissionHelper;
    /**
     * Set to true only after a granted request, so later calls on this instance skip the
     * permission prompt.
     */
    public boolean cameraGranted = false;

    public CardCapture(ComponentActivity activity) {
        bindActivity(activity);
    }

    public final void bindActivity(ComponentActivity activity) {
        this.activity = activity;
        this.activityLauncher = new ActivityLauncher(activity);
        this.permissionHelper = new PermissionRequester(activity);
    }

    @Keep
    public interface CardCaptureCallback {
        void onSuccess(String frontImg, String backImg);
        void onFail(String errMsg);
    }

    @Keep
    public void launch(String type, CardCaptureCallback callback) {
        Intent intent = new Intent(activity, CardCaptureActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        // The launcher reports back asynchronously, and the callback fires only once the screen
        // has finished.
        activityLauncher.launch(intent, result -> handleResult(callback, result));
    }

    @Keep
    public final void start(CardCaptureCallback callback) {
        start("EXTRA_TYPE_ID", callback);
    }

    @Keep
    public final void start(String type, CardCaptureCallback callback) {
        if (cameraGranted) {
            launch(type, callback);
        } else {
            permissionHelper.withRationale("相机", "该").request(Manifest.permission.CAMERA, new PermissionRequester.PermissionCallback2() {
                @Override
                public void onSuccess() {
                    cameraGranted = true;
                    launch(type, callback);
                }

                @Override
                public boolean onFail() {
                    // A denied permission reports "fail" without opening the screen.
                    callback.onFail("fail");
                    return false;
                }
            });
        }
    }

    /**
     * Success requires RESULT_OK and a non-null data intent, and any other result code reports
     * failure. The extras themselves are not checked, so onSuccess may receive null strings.
     */
    public static void handleResult(CardCaptureCallback callback, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                callback.onFail("fail");
                return;
            }
            String frontImg = data.getStringExtra("ID_CARD_FRONT");
            String backImg = data.getStringExtra("ID_CARD_BACK");
            callback.onSuccess(frontImg, backImg);
        } else {
            callback.onFail("fail");
        }
    }

}
