/*
 * Shows a camera preview with a tip for the requested document type; the Next button takes one
 * photo, uploads it and returns the upload result to the caller. A click subscribes to an
 * Observable whose emitter is bound into the camera's image listener. readImage emits the first
 * plane's bytes, then uploadImage sends them through QiniuHelper. returnLicense puts the returned
 * string under BUSINESS_LICENSE and closes with RESULT_OK. Both subscriptions are kept in fields
 * so onDestroy can dispose them.
 */
package cc.dormerex.lib_auth.normal;

import io.reactivex.rxjava3.disposables.Disposable;

import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import camera.CameraProxy;

import cc.dormerex.lib_utils.qiniu.QiniuHelper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import cc.dormerex.lib_auth.R;
import cc.dormerex.lib_auth.core.Camera2SurfaceView;

import labels.DocumentLabels;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.nio.ByteBuffer;

/**
 * 执照上传页
 */
public class NormalCaptureActivity extends AppCompatActivity {

    /*拍照数据源*/
    public Disposable captureDisposable;
    public CameraProxy cameraProxy;
    /*上传数据源*/
    public Disposable uploadDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_capture);
        // initTips and initCamera both look up views, so they must follow setContentView.
        initTips();
        initCamera();
        setupClickListener();
    }

    /**
     * Each capture replaces the previous listener with one bound to the new emitter, and it is set
     * before takePicture so the image has a receiver when it arrives. If takePicture returns false
     * the stream errors, which re-enables the button and shows a Toast.
     */
    private void startCapture(ObservableEmitter emitter) {
        cameraProxy.setImageAvailableListener(reader -> readImage(emitter, reader));
        if (!cameraProxy.takePicture(true)) emitter.onError(new IllegalStateException("camera not ready"));
    }

    private void onImageCaptured(byte[] bytes) {
        uploadImage(bytes);
    }

    private Observable createCaptureSource() {
        return Observable.create(this::startCapture);
    }

    private void initCamera() {
        Camera2SurfaceView camera2SurfaceView = findViewById(R.id.cameraView);
        cameraProxy = camera2SurfaceView.getCameraProxy();
        cameraProxy.openCamera();
    }

    private void setupClickListener() {
        findViewById(R.id.textViewNext).setOnClickListener(this::onNextClicked);
    }

    private void onNextClicked(View view) {
        // The button is disabled on subscribe and re-enabled on error or completion. Because
        // readImage completes right after emitting, and uploadImage only starts an asynchronous
        // upload, the button comes back once the bytes are handed over, not when the upload ends.
        captureDisposable = createCaptureSource()
                .doOnSubscribe(disposable -> view.setEnabled(false))
                .subscribe(
                        bytes -> onImageCaptured((byte[]) bytes),
                        throwable -> { view.setEnabled(true); onCaptureError((Throwable) throwable); },
                        () -> view.setEnabled(true)
                );
    }

    private void onCaptureError(Throwable throwable) {
        throwable.printStackTrace();
        Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
    }

    private void onUploadError(Throwable throwable) {
        throwable.printStackTrace();
        Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same BUSINESS_LICENSE key that NormalCapture reads from the result intent.
     */
    public final void returnLicense(String documentContent) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("BUSINESS_LICENSE", documentContent);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    public final void uploadImage(byte[] bytes) {
        Toast.makeText(this, "照片拍摄完成，开始上传……", Toast.LENGTH_SHORT).show();
        // The upload runs on the io scheduler while its result or error is delivered on the main
        // thread, where the Toast and finish calls are made.
        uploadDisposable = QiniuHelper.getInstance().uploadImage(bytes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(content -> returnLicense(content), throwable -> onUploadError(throwable));
    }

    private static void readImage(ObservableEmitter emitter, ImageReader reader) {
        // Copies the remaining bytes of the first plane into a new array, then emits them and
        // completes the stream, so each capture yields one item. The image is closed only after
        // both emitter calls return.
        Image image = reader.acquireNextImage();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);
        emitter.onNext(bytes);
        emitter.onComplete();
        image.close();
    }

    public final void initTips() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("EXTRA_TYPE");
        TextView tips = findViewById(R.id.tipsContent);
        String tipsText = "";
        // A switch on a null EXTRA_TYPE throws, so the launching intent must carry this extra; a
        // type not listed here leaves the tip empty.
        switch (type) {
            case "cashier_img":
                tipsText = "请拍摄收银台照片";
                break;
            case "facade_img":
                tipsText = "请拍摄门头照片";
                break;
            case "shop_bussiness_license":
            case "shop_business_license":
            case "legal_representative_card_front":
            case "legal_representative_card_backend":
            case "bank_card_front":
            case "account_permit_img":
            case "bank_card_backend":
                // A type with no label falls back to the generic word 该, as in NormalCapture's
                // rationale text.
                String typeName = DocumentLabels.getLabel(type);
                tipsText = "请将" + (typeName == null ? "该" : typeName) + "四角置于框内拍照放入框内"
                        + "\n           横版请横置手机拍照";
                break;
        }
        tips.setText(tipsText);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops results from being delivered to a destroyed activity.
        if (captureDisposable != null) captureDisposable.dispose();
        if (uploadDisposable != null) uploadDisposable.dispose();
    }
}
