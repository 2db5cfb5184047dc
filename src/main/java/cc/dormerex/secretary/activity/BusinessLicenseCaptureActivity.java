/*
 * Captures one photo of a business license with the legacy Camera API, uploads it, and posts the
 * resulting URL as an EventBus event before closing. onStart waits for the preview surface to
 * report a size, stores that holder, requests CAMERA permission, and only then opens and
 * configures the camera. onStop releases the camera, so the camera field is non-null only between
 * those two points. The next button wraps one takePicture callback in an Observable and hands the
 * picture bytes to upload, which fetches a Qiniu token, uploads with it, then posts
 * OnBusinessLicenseCapturedEvent and finishes.
 */
package cc.dormerex.secretary.activity;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cc.dormerex.secretary.R;
import cc.dormerex.secretary.util.QiniuUploader;

import chihane.rxutils.ScheduleObservable;
import chihane.utils.T;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class BusinessLicenseCaptureActivity extends Activity {

    /**
     * Set from the SurfaceView in onCreate, then replaced by the holder that surfaceChanged
     * delivers; initCamera binds the preview to whichever value is current.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Opened in initCamera, then released and nulled in cleanup; it is null before permission is
     * granted and after onStop.
     */
    private Camera camera;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_license_capture);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();

        // A tap starts a one-shot autofocus with no callback; the null check skips taps before the
        // camera opens or after it is released.
        surfaceView.setOnClickListener(v -> {
            if (camera != null) {
                camera.autoFocus(null);
            }
        });

        // Disabling the button on subscribe blocks a second capture while one is pending. It is
        // re-enabled on error, or on completion after the preview is restarted, because the
        // preview stops after a capture.
        findViewById(R.id.textViewNext).setOnClickListener(v -> takePicture(camera)
                .doOnSubscribe(d -> v.setEnabled(false))
                .subscribe(this::upload,
                        e -> {
                            e.printStackTrace();
                            T.showShort(this, "拍照失败");
                            v.setEnabled(true);
                        },
                        () -> {
                            camera.startPreview();
                            v.setEnabled(true);
                        }));
    }

    /**
     * On success the URL is posted and the activity closes. On failure only a toast is shown and
     * the activity stays open, so the user can shoot again.
     */
    private void upload(byte[] data) {
        T.showShort(this, "照片拍摄完成，开始上传……");
        QiniuUploader.token()
                .flatMap(token -> QiniuUploader.upload(data, token))
                .compose(ScheduleObservable.io2main())
                .subscribe(url -> {
            EventBus.getDefault().post(new OnBusinessLicenseCapturedEvent(url));
            finish();
        }, e -> {
            T.showShort(this, "上传失败");
            e.printStackTrace();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Steps run in order: wait for the surface, remember the holder, ask for CAMERA, and turn
        // a denial into an error so that initCamera runs only when permission is granted. An error
        // shows a toast and closes the activity.
        initSurfaceView()
                .doOnNext(h -> surfaceHolder = h)
                .flatMap(h -> new RxPermissions(this).request(Manifest.permission.CAMERA))
                .flatMapCompletable(g -> g
                        ? Completable.complete()
                        : Completable.error(new Exception("Camera permission denied")))
                .subscribe(
                        this::initCamera,
                        e -> {
                            e.printStackTrace();
                            T.showShort(this, "相机初始化失败");
                            finish();
                        });
    }

    @Override
    public void onStop() {
        super.onStop();

        cleanup();
    }

    private Observable<SurfaceHolder> initSurfaceView() {
        // Emits the holder on surfaceChanged rather than surfaceCreated, because a preview needs
        // the surface to have a size. Completing after the first value lets the chain continue
        // exactly once.
        return Observable.create(subscriber -> surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                subscriber.onNext(holder);
                subscriber.onComplete();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        }));
    }

    /**
     * Must run after the surface is ready and permission is granted. setDisplayOrientation(90)
     * rotates only the on-screen preview, not the saved picture bytes.
     */
    private void initCamera() throws IOException {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        Pair<Integer, Integer> wh = findClosestPictureSize(parameters, 800);
        parameters.setPictureSize(wh.first, wh.second);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
    }

    /**
     * Starts from the current picture size and switches only to a supported size whose width is
     * strictly closer to desired. Heights are ignored, and on a tie the earlier size stays.
     * Example: the default is 1920, supported widths are 1024 and 640, and desired is 800; the
     * distances are 1120, 224 and 160, so 640 wins.
     */
    private Pair<Integer, Integer> findClosestPictureSize(Camera.Parameters parameters, int desired) {
        Camera.Size defaultSize = parameters.getPictureSize();
        int closestWidth = defaultSize.width;
        int closestHeight = defaultSize.height;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (Math.abs(size.width - desired) < Math.abs(closestWidth - desired)) {
                closestWidth = size.width;
                closestHeight = size.height;
            }
        }
        return new Pair<>(closestWidth, closestHeight);
    }

    private Observable<byte[]> takePicture(Camera camera) {
        // Shutter and raw callbacks are null. The JPEG callback emits once and completes, and the
        // caller reacts to that completion.
        return Observable.create(subscriber -> camera.takePicture(null, null, (data, camera12) -> {
            subscriber.onNext(data);
            subscriber.onComplete();
        }));
    }

    private void cleanup() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Carries the uploaded image URL to EventBus subscribers.
     */
    public static class OnBusinessLicenseCapturedEvent {
        public final String url;

        public OnBusinessLicenseCapturedEvent(String url) {
            this.url = url;
        }
    }
}
