/*
 * Captures the front and then the back of an ID card with the legacy Camera API, uploads both
 * images under one token, and posts both URLs in an OnIdCardCapturedEvent before closing. Camera
 * setup follows a lifecycle chain. onStart waits for the surface, asks for CAMERA permission, then
 * opens the camera, and onStop releases it. The front and back byte fields drive both the capture
 * sequence and which guide layout is shown.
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
import android.view.View;

import cc.dormerex.secretary.R;
import cc.dormerex.secretary.util.QiniuUploader;

import chihane.rxutils.ScheduleObservable;
import chihane.utils.T;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class IdCardCaptureActivity extends Activity {

    /**
     * Guide overlays; exactly one is visible, chosen only by whether front is set.
     */
    private View layoutFront;
    private View layoutBack;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Null until the first shot. The first capture fills front; the second fills back and starts
     * the upload.
     */
    private byte[] front;
    /**
     * Reset to null after a failed upload, so the next shot replaces only the back image.
     */
    private byte[] back;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_capture);

        layoutFront = findViewById(R.id.layoutFront);
        layoutBack = findViewById(R.id.layoutBack);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();

        // A tap triggers a one-shot autofocus, skipped while no camera is open.
        surfaceView.setOnClickListener(v -> {
            if (camera != null) {
                camera.autoFocus(null);
            }
        });

        // The button is disabled during a capture and re-enabled after an error, or after the
        // preview is restarted on completion.
        findViewById(R.id.textViewNext).setOnClickListener(v -> takePicture(camera)
                .doOnSubscribe(d -> v.setEnabled(false))
                .subscribe(picture -> {
                    // Slots fill in order. Example: the first press sets front and switches to the
                    // back guide; the second sets back and uploads. A shot taken while both are
                    // set matches neither branch and is dropped.
                    if (front == null) {
                        front = picture;
                    } else if (back == null) {
                        back = picture;
                        startUpload();
                    }
                    updateUiVisibility();
                }, e -> {
                    e.printStackTrace();
                    T.showShort(this, "拍照失败");
                    v.setEnabled(true);
                }, () -> {
                    camera.startPreview();
                    v.setEnabled(true);
                }));
    }

    /**
     * One token serves both uploads. zip emits only when both URLs exist, paired as (front, back).
     * If either upload errors, no pair is emitted and back is cleared for a retake.
     */
    private void startUpload() {
        T.showShort(this, "照片拍摄完成，开始上传……");
        QiniuUploader.token()
                .flatMap(token ->
                        Observable.zip(
                                QiniuUploader.upload(front, token),
                                QiniuUploader.upload(back, token),
                                Pair::new))
                .compose(ScheduleObservable.io2main())
                .subscribe(this::sendResult, e -> {
                    T.showShort(this, "上传失败");
                    e.printStackTrace();
                    back = null;
                });
    }

    /**
     * Copies the pair into the event in the order front, then back, posts it, and finishes.
     */
    private void sendResult(Pair<String, String> e) {
        OnIdCardCapturedEvent event = new OnIdCardCapturedEvent();
        event.front = e.first;
        event.back = e.second;
        EventBus.getDefault().post(event);
        finish();
    }

    public static class OnIdCardCapturedEvent {
        public String front;
        public String back;
    }

    /**
     * Keyed only on front, so the back guide stays visible after a failed upload clears back.
     */
    private void updateUiVisibility() {
        layoutFront.setVisibility(front == null ? View.VISIBLE : View.GONE);
        layoutBack.setVisibility(front == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Surface first, then permission; a denial becomes an error that shows a toast and closes
        // the activity.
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
        // Emits the holder on the first surfaceChanged, when the surface has a size, then
        // completes.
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
     * No display orientation is set here, so the preview keeps the camera's default rotation.
     */
    private void initCamera() throws IOException {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        Pair<Integer, Integer> wh = findClosestPictureSize(parameters, 800);
        parameters.setPictureSize(wh.first, wh.second);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
    }

    /**
     * Width-only nearest match to desired, starting from the current size. A supported size
     * replaces it only when strictly closer, and its height comes along with it.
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
        // Only the JPEG callback is given; it emits the bytes once and completes, which makes the
        // caller restart the preview.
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
}
