package cc.dormerex.lib_auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_auth.card.CardCaptureActivity;
import cc.dormerex.lib_auth.normal.NormalCaptureActivity;
import cc.dormerex.lib_utils.qiniu.QiniuHelper;
import cc.dormerex.lib_utils.qiniu.QiniuUploader;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.global.App;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.qiniu.android.storage.UploadManager;

import io.reactivex.rxjava3.core.Observable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, AuthTest.Camera.class, AuthTest.CameraImage.class})
public class AuthTest {

    /**
     * The camera: each still the app asks for is written, as the JPEG in FRAME, into the request's
     * targets (the app's ImageReader).
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Camera extends ShadowCameraCaptureSessionImpl {
        static byte[] frame;
        static int shots;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            shots++;
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
            for (Surface surface : targets) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
            return shots;
        }
    }

    /** The JPEG bytes of an image the camera wrote. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class CameraImage extends ShadowImageReader.ShadowSurfaceImage {
        private final byte[] jpeg = Camera.frame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    /**
     * The upload service (token server and cloud), which can't be had here: a token with the
     * bucket address, then each image gets the next URL in the bucket. With no cloud the real
     * upload runs.
     */
    static class Cloud extends QiniuUploader {
        final String token;
        final boolean cloud;
        final List<byte[]> received = new ArrayList<>();

        Cloud(String token, boolean cloud) {
            this.token = token;
            this.cloud = cloud;
        }

        @Override
        public Observable<TokenResponse> token() {
            return Observable.just(new TokenResponse(token, "https://img.example/"));
        }

        @Override
        public Observable<String> upload(byte[] bytes, TokenResponse tokenResponse) {
            if (!cloud) return super.upload(bytes, tokenResponse);
            received.add(bytes);
            return Observable.just(tokenResponse.bucket + "img" + received.size() + ".jpg");
        }
    }

    Application app;

    @Before
    public void setUp() {
        ScriptRecorder.SCRIPTS.clear();
        MainActivity.baseUrl = "https://www.company.example";
        app = RuntimeEnvironment.getApplication();
        // The SDK would look up its upload hosts on the network as soon as one is made.
        ((AtomicBoolean) ReflectionHelpers.getStaticField(UploadManager.class, "atomicLocalPrefetch")).set(true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        Camera.shots = 0;
    }

    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static Cloud cloud(String token, boolean played) {
        Cloud cloud = new Cloud(token, played);
        ReflectionHelpers.setField(QiniuHelper.getInstance(), "qiniuUploader", cloud);
        return cloud;
    }

    static ShadowActivity.IntentForResult started(MainActivity main) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
        }
        return null;
    }

    static void waitFinished(Activity screen) throws Exception {
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
    }

    /** The user taps the shutter; the camera takes the still. */
    static void shoot(Activity screen, byte[] frame) {
        Camera.frame = frame;
        screen.findViewById(R.id.textViewNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void giveBack(MainActivity main, ShadowActivity.IntentForResult started, Activity screen) {
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void normalCaptureUploadsThePhotoAndAnswersItsUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Cloud cloud = cloud("token", true);
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "normalCapture", "{\"type\":\"shop_business_license\"}");

        ShadowActivity.IntentForResult started = started(main);
        NormalCaptureActivity screen = Robolectric.buildActivity(NormalCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.tipsContent)).getText().toString().startsWith("请将营业执照四角置于框内"));
        byte[] photo = jpeg(0xFF0000);
        shoot(screen, photo);
        waitFinished(screen);
        giveBack(main, started, screen);

        JSONObject answer = Page.answer(call);
        assertTrue(answer.getBoolean("success"));
        assertEquals("https://img.example/img1.jpg", answer.getJSONObject("data").getString("value"));
        assertEquals(1, Camera.shots);
        assertArrayEquals(photo, cloud.received.get(0));
    }

    @Test
    public void cardCaptureTakesFrontThenBackAndAnswersBothUrls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Cloud cloud = cloud("token", true);
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "cardCapture", "{}");

        ShadowActivity.IntentForResult started = started(main);
        CardCaptureActivity screen = Robolectric.buildActivity(CardCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请拍摄身份证人像面", ((TextView) screen.findViewById(R.id.layoutFront)).getText().toString());
        byte[] front = jpeg(0x00FF00);
        byte[] back = jpeg(0x0000FF);
        shoot(screen, front);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBack).getVisibility());
        assertFalse(screen.isFinishing());
        shoot(screen, back);
        waitFinished(screen);
        giveBack(main, started, screen);

        JSONObject data = Page.answer(call).getJSONObject("data");
        assertEquals("https://img.example/img1.jpg", data.getString("front"));
        assertEquals("https://img.example/img2.jpg", data.getString("back"));
        assertEquals(2, Camera.shots);
        assertArrayEquals(front, cloud.received.get(0));
        assertArrayEquals(back, cloud.received.get(1));
    }

    @Test
    public void faceCaptureAnswersTheRefusalAndOpensNoScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = StartTest.startMain(null);
        App.faceInitialized = false;
        App.onPrivacyAgreed(main);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("abc")) {
            reported |= item.msg.startsWith("人脸识别初始化失败licence refused");
        }
        assertTrue(reported);
        assertFalse(FaceSDKManager.getInstance().getInitFlag());

        JSONObject answer = Page.call(main, "Auth", "faceCapture", "{\"encrypt\":true}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("人脸识别失败", answer.getString("message"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void appFaceSettingsAskTwoDifferentActionsSizedForPhones() throws Exception {
        MainActivity main = StartTest.startMain(null);
        App.faceInitialized = false;
        App.onPrivacyAgreed(main);
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        // setFaceConfig(3): count - 1 actions, none twice.
        assertEquals(2, new HashSet<>(config.livenessTypeList).size());
        assertEquals(200, config.minFaceSize);
        assertEquals(640, config.cropHeight);
        assertEquals(0.4f, config.faceFarRatio, 0);
    }

    @Test
    public void deniedCameraAnswersAnErrorAndPointsToSettings() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "normalCapture", "{}");
        ShadowActivity.PermissionsRequest request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        JSONObject answer = Page.answer(call);
        assertFalse(answer.getBoolean("success"));
        assertEquals("拍照失败", answer.getString("message"));
        // Only the permission request started.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        assertNotNull(dialog);
    }

    @Test
    public void backingOutOfTheCaptureScreenAnswersAnError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "normalCapture", "{\"type\":\"bank_card_front\"}");
        ShadowActivity.IntentForResult started = started(main);
        NormalCaptureActivity screen = Robolectric.buildActivity(NormalCaptureActivity.class, started.intent).setup().get();
        screen.onBackPressed();
        giveBack(main, started, screen);
        JSONObject answer = Page.answer(call);
        assertFalse(answer.getBoolean("success"));
        assertEquals("拍照失败", answer.getString("message"));
        assertEquals(0, Camera.shots);
    }

    @Test
    public void failedCardUploadAnswersAnError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The SDK itself refuses a token it can't read, before any network.
        cloud("not-a-token", false);
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "cardCapture", "{\"type\":\"bank_card\"}");
        ShadowActivity.IntentForResult started = started(main);
        CardCaptureActivity screen = Robolectric.buildActivity(CardCaptureActivity.class, started.intent).setup().get();
        assertEquals("请拍摄卡片正面", ((TextView) screen.findViewById(R.id.layoutFront)).getText().toString());
        shoot(screen, jpeg(0x00FF00));
        shoot(screen, jpeg(0x0000FF));
        waitFinished(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("invalid token", ShadowLog.getLogsForTag("QiniuUploader").get(0).msg);
        giveBack(main, started, screen);
        JSONObject answer = Page.answer(call);
        assertFalse(answer.getBoolean("success"));
        assertEquals("拍照失败", answer.getString("message"));
    }
}
