/*
 * Bridges an activity-result callback to an RxJava emitter: an OK result emits true, and any other
 * result emits an error.
 */
package bluetooth;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import launcher.ActivityLauncher;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class ActivityResultHandler implements ActivityLauncher.ActivityResultCallback {
        public final BluetoothWeightConnector connector;
        public final ObservableEmitter emitter;

    public ActivityResultHandler(BluetoothWeightConnector connector, ObservableEmitter emitter) {
            this.connector = connector;
            this.emitter = emitter;
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                emitter.onNext(true);
            } else {
                emitter.onError(new Exception("请打开手机蓝牙"));
            }
            // In RxJava, onComplete after onError has no effect, so completion matters only on the
            // OK path.
            emitter.onComplete();
        }
    }
