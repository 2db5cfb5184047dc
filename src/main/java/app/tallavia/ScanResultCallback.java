/*
 * Turns the outcome of a full-screen mPaaS scan into events on an RxJava emitter and closes the
 * scan screen. Recognized text is emitted and then completed; empty text, a scan error and a
 * cancel all become errors. The scanner activity, received as the context argument, is finished on
 * cancel and on finish. When the activity that launched the scan is already destroyed,
 * MainActivity is also started.
 */
package app.tallavia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cc.dormerex.secretary.MainActivity;

import com.alipay.android.phone.scancode.export.adapter.MPScanCallbackAdapter;
import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.adapter.MPScanStarter;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class ScanResultCallback extends MPScanCallbackAdapter {
    private final ObservableEmitter emitter;
    private final Activity activity;

    public ScanResultCallback(ObservableEmitter e, Activity activity) {
        this.emitter = e;
        this.activity = activity;
    }

    @Override
    public boolean onScanError(Context context, MPScanError iError) {
        // The error goes to the subscriber, and the return value is left to the adapter's default
        // handling.
        emitter.onError(new Exception("扫码失败"));
        return super.onScanError(context, iError);
    }

    @Override
    public boolean onScanCancel(Context context) {
        // If the launching activity was destroyed while the scanner showed, MainActivity is
        // started again after the scanner closes. Cancelling rejects the scan.
        emitter.onError(new Exception("取消扫码"));
        if(activity.isDestroyed()) {
            ((Activity)context).finish();
            context.startActivity(new Intent(context, MainActivity.class));
        } else {
            ((Activity)context).finish();
        }

        return true;
    }

    @Override
    public boolean onScanFinish(Context context, MPScanResult iScanResult, MPScanStarter iScanStarter) {
        String str = iScanResult.getText();
        // TextUtils.isEmpty treats null and "" alike, so a null text also becomes an error instead
        // of an emitted value.
        if(TextUtils.isEmpty(str)) {
            emitter.onError(new Exception("未识别到码"));
        } else {
            emitter.onNext(str);
        }
        // After onError the emitter ignores onComplete, so calling it on both branches has no
        // effect on the error path.
        emitter.onComplete();

        // Finishing the scanner screen comes after the emitter has been notified, so subscribers
        // receive the result before the screen closes.
        if(activity.isDestroyed()) {
            ((Activity)context).finish();
            context.startActivity(new Intent(context, MainActivity.class));
        } else {
            ((Activity)context).finish();
        }

        return true;
    }
}
