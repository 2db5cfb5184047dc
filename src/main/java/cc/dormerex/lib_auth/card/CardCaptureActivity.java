/*
 * Captures the two sides of a card one frame at a time, uploads both and returns their URLs as the
 * activity result. The launch intent's type picks the ID card layout or a generic one, and the
 * camera view's proxy is then opened. Each tap on the next button wraps a single still capture in
 * an Observable. The first frame fills frontBytes and the second fills backBytes, which starts the
 * upload. A successful upload finishes with the URLs under the extras CardCapture reads. An upload
 * error finishes with no result set.
 */
package cc.dormerex.lib_auth.card;

import io.reactivex.rxjava3.disposables.Disposable;

import android.app.Activity;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import camera.CameraProxy;
import cc.dormerex.lib_utils.qiniu.QiniuHelper;
import cc.dormerex.lib_auth.R;
import cc.dormerex.lib_auth.core.Camera2SurfaceView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class CardCaptureActivity extends AppCompatActivity {

    public CameraProxy cameraProxy;
    public View layoutFront;
    public View layoutBack;
    /**
     * frontBytes and backBytes together are the screen's whole progress state, and each stays null
     * until its side is captured.
     */
    public byte[] frontBytes = null;
    public byte[] backBytes = null;
    public Disposable uploadDisposable;
    public Disposable captureDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("EXTRA_TYPE");
        if (Objects.equals(stringExtra, "EXTRA_TYPE_ID")) {
            setContentView(R.layout.activity_id_card_capture);
        } else {
            setContentView(R.layout.activity_normal_card_capture);
        }
        setupCamera();
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing keeps a pending capture or upload from calling back into a destroyed activity.
        if (uploadDisposable != null) {
            uploadDisposable.dispose();
        }
        if (captureDisposable != null) {
            captureDisposable.dispose();
        }
    }

    public final void setupCamera() {
        Camera2SurfaceView cameraSurfaceView = findViewById(R.id.cameraView);
        cameraProxy = cameraSurfaceView.getCameraProxy();
        cameraProxy.openCamera();
    }

    public final void setupViews() {
        layoutFront = findViewById(R.id.layoutFront);
        layoutBack = findViewById(R.id.layoutBack);
        findViewById(R.id.textViewNext).setOnClickListener(this::onNextClicked);
    }

    public final void onNextClicked(View v) {
        // Both images being set means the upload is already running, so another capture is refused
        // with a toast.
        if (frontBytes != null && backBytes != null) {
            Toast.makeText(CardCaptureActivity.this, "照片正在上传，请耐心等待", Toast.LENGTH_LONG).show();
            return;
        }
        // The button is disabled on subscribe and re-enabled on error or completion, so a second
        // tap cannot start an overlapping capture.
        captureDisposable = createFrameObservable()
                .doOnSubscribe(disposable -> disableView(v, (Disposable) disposable))
                .subscribe(bytes -> onImageReady((byte[]) bytes), error -> {
                            enableView(v);
                            onCaptureError((Throwable) error);
                        },
                        () -> enableView(v));
    }

    public final void startFrameStream(ObservableEmitter emitter) {
        // The listener is registered before the picture is requested, so it is in place when the
        // frame arrives.
        cameraProxy.setImageAvailableListener(imageReader -> emitFrame(emitter, imageReader));
        // A false return ends the stream with an error, which re-enables the button and shows the
        // failure toast.
        if (!cameraProxy.takePicture(true)) {
            emitter.onError(new IllegalStateException("camera not ready"));
        }
    }

    /**
     * Only plane 0 is copied, into an array sized by buffer.remaining() so it matches the readable
     * bytes. The stream completes after this one frame, and the image is closed afterwards so the
     * reader can hand out another.
     */
    public static void emitFrame(ObservableEmitter emitter, ImageReader imageReader) {
        Image image = imageReader.acquireNextImage();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);
        emitter.onNext(bytes);
        emitter.onComplete();
        image.close();
    }

    public static void disableView(View v, Disposable disposable) {
        v.setEnabled(false);
    }

    public static void enableView(View v) {
        v.setEnabled(true);
    }

    public final void onCaptureError(Throwable error) {
        error.printStackTrace();
        Toast.makeText(CardCaptureActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
    }

    public final void onImageReady(byte[] bytes) {
        // The first frame always becomes the front side. Once both sides are set, later frames
        // change nothing here, although the check in onNextClicked stops that case earlier.
        if (frontBytes == null) {
            frontBytes = bytes;
            Toast.makeText(CardCaptureActivity.this, "已完成人像面上传，请继续拍摄国徽面", Toast.LENGTH_SHORT).show();
        } else if (backBytes == null) {
            backBytes = bytes;
            Toast.makeText(CardCaptureActivity.this, "照片拍摄完成，开始上传……", Toast.LENGTH_LONG).show();
            uploadImages();
        }
        // Visibility depends only on frontBytes: the front guide shows until the front is taken,
        // and the back guide shows after that.
        updateLayoutVisibility();
    }

    public final void uploadImages() {
        if (frontBytes != null && backBytes != null) {
            // Both arrays go up in one call, with the work on the io scheduler and results on the
            // main thread, since returnResult and the toast touch the UI.
            uploadDisposable = QiniuHelper.getInstance().uploadImage(Arrays.asList(frontBytes, backBytes))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> returnResult(list), error -> onUploadError(error));
        }
    }

    /**
     * Index 0 is read as the front and index 1 as the back, the order in which the arrays were
     * passed to uploadImage.
     */
    public final void returnResult(List urlList) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("ID_CARD_FRONT", (String) urlList.get(0));
        bundle.putString("ID_CARD_BACK", (String) urlList.get(1));
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public final void onUploadError(Throwable error) {
        error.printStackTrace();
        Toast.makeText(CardCaptureActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
        // Finishing without setResult hands the caller a cancelled result, which CardCapture
        // reports as failure.
        finish();
    }

    public final Observable createFrameObservable() {
        // Observable.create runs startFrameStream once per subscription, so each tap takes a fresh
        // picture.
        return Observable.create(this::startFrameStream);
    }

    public final void updateLayoutVisibility() {
        layoutFront.setVisibility(frontBytes == null ? View.VISIBLE : View.GONE);
        layoutBack.setVisibility(frontBytes != null ? View.VISIBLE : View.GONE);
    }
}
