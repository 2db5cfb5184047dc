/*
 * Wraps the camera-permission request and the launch of NormalCaptureActivity behind one
 * callback-style call for a given document type. start asks for the camera permission, with a
 * rationale built from the document's label, and after the grant launches the capture screen
 * through ActivityLauncher. The string that screen returns under BUSINESS_LICENSE is passed to
 * onSuccess. The grant is cached in isGranted, so later calls on the same instance go straight to
 * the launch.
 */
package cc.dormerex.lib_auth.normal;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import androidx.annotation.Keep;

import labels.DocumentLabels;

import cc.dormerex.lib_utils.launch.ActivityLauncher;

/**
 * 使用方式
 * {@link #NormalCapture(ComponentActivity)}
 * {@link NormalCapture#start(ResultCallback)}
 * {@link NormalCapture#start(String, ResultCallback)}
 */
@Keep
public class NormalCapture {

    private static final String TAG = "BusinessCaptureHelper";
    private ComponentActivity mActivity;
    private ActivityLauncher activityLauncher;
    private PermissionRequester permissionLauncher;
    /**
     * Set only after a successful permission request on this instance and never reset.
     */
    private boolean isGranted = false;

    public NormalCapture(ComponentActivity activity) {
        init(activity);
    }


    private void init(ComponentActivity activity) {
        this.mActivity = activity;
        this.activityLauncher = new ActivityLauncher(activity);
        this.permissionLauncher = new PermissionRequester(activity);
    }

    /**
     * EXTRA_TYPE tells the capture screen which tip to show. A result other than RESULT_OK, or one
     * without data, calls onFail with the fixed text "fail"; data lacking the BUSINESS_LICENSE
     * extra reaches onSuccess as null.
     */
    private void launch(String type, ResultCallback callback) {
        Intent intent = new Intent(mActivity, NormalCaptureActivity.class);
        intent.putExtra("EXTRA_TYPE", type);
        activityLauncher.launch(intent, result -> {
            if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                Intent data = result.getData();
                if (data == null) callback.onFail("fail");
                else callback.onSuccess(data.getStringExtra("BUSINESS_LICENSE"));
            } else callback.onFail("fail");
        });
    }

    public final void start(ResultCallback callback) {
        // Defaults to the business-license document type.
        start("shop_business_license", callback);
    }

    public final void start(String type, ResultCallback callback) {
        if (isGranted) launch(type, callback);
        else {
            // A type with no label falls back to the generic word 该 in the rationale text.
            String name = DocumentLabels.getLabel(type);
            permissionLauncher.withRationale("相机", name == null ? "该" : name)
                    .request("android.permission.CAMERA", new PermissionRequester.PermissionCallback() {
                        @Override
                        public boolean onFail() {
                            callback.onFail("fail");
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Cached before launching, so a second start on this instance skips
                            // the request.
                            isGranted = true;
                            launch(type, callback);
                        }
                    });
        }
    }

    public interface ResultCallback {
        /**
         * 上传成功
         */
        void onSuccess(String documentContent);

        /**
         * 上传失败
         */
        void onFail(String content);
    }

}
