/*
 * Starts activities for a result with a callback chosen per call instead of per registration. The
 * constructor registers one StartActivityForResult launcher with the activity, so the object must
 * be built while registration is still allowed, such as during field initialization or onCreate.
 */
package cc.dormerex.lib_utils.launch;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.ComponentActivity;

public class ActivityLauncher{

    private ComponentActivity mActivity;
    private ActivityResultLauncher activityLauncher;

    private ActivityResultListener activityResultListener;

    public interface ActivityResultListener{
        void onActivityResult(ActivityResult result);
    }

    public ActivityLauncher(ComponentActivity activity){
        mActivity = activity;
        activityLauncher = mActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if(activityResultListener != null){
                    activityResultListener.onActivityResult(result);
                }
            }
        });
    }

    public void launch(Intent intent, ActivityResultListener activityResultListener){
        // Only the latest listener is kept. Launching again before a result arrives delivers the
        // earlier result to the newer listener, and a null listener drops the result.
        this.activityResultListener = activityResultListener;
        activityLauncher.launch(intent);
    }

    public void launch(Intent intent){
        launch(intent, null);
    }
}
