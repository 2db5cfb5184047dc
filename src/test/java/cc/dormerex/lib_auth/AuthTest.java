/*
 * Drives the Auth plugin's capture calls end to end. A page call starts a capture screen for
 * result; the test builds that screen, taps its shutter and hands the screen's result back to
 * MainActivity, then reads the call's answer with Page.answer. Two shadows take the camera's
 * place. Camera turns each still capture into a frame posted to the request's surfaces, and
 * CameraImage gives every resulting image the JPEG held in Camera.frame, which shoot() sets just
 * before the tap. standIn points the Qiniu uploads at BackendServer, so an answered URL can be
 * fetched and its centre colour compared with the colour shot.
 */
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
import cc.dormerex.lib_utils.qiniu.QiniuUploader;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.global.App;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.qiniu.android.storage.UploadManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

import server.BackendServer;

import util.PrefsUtil;

/**
 * Besides ScriptRecorder, the two nested shadows below replace the capture session's capture and
 * the ImageReader's images in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, AuthTest.Camera.class, AuthTest.CameraImage.class})
public class AuthTest {

    /**
     * The camera: each still the app asks for is written, as the JPEG in FRAME, into the request's
     * targets (the app's ImageReader).
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Camera extends ShadowCameraCaptureSessionImpl {
        /**
         * The JPEG the next image will carry, set by shoot() before each tap.
         */
        static byte[] frame;
        /**
         * Counts capture calls; reset in setUp and checked to show how many stills were taken.
         */
        static int shots;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            shots++;
            // getTargets is hidden API, hence reflection; locking and posting a canvas on each
            // target surface is what makes the app's ImageReader get an image.
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
            for (Surface surface : targets) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
            // The running count doubles as the capture's sequence id.
            return shots;
        }
    }

    /** The JPEG bytes of an image the camera wrote. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class CameraImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Read when the image is made, so each image keeps the frame set for its own shot even
         * after the next shoot() changes Camera.frame.
         */
        private final byte[] jpeg = Camera.frame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // A single plane whose buffer wraps the whole JPEG, the one-plane layout of a JPEG
            // image; the strides mean nothing for it and are 0.
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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
        // Static, so reset for each test.
        Camera.shots = 0;
    }

    @After
    public void stopStandIn() throws Exception {
        BackendServer.stop();
    }

    /**
     * Points the uploads at the backend stand-in (token server and cloud) and returns the address
     * its files are served at. The SDK would also send its upload records to Qiniu and look up
     * Qiniu's hosts at each upload: records are off, and its DNS cache's folder is a plain file, so
     * the look-up gives up.
     */
    static String standIn(Context app, File dir) throws Exception {
        String server = BackendServer.start(0, dir);
        PrefsUtil.put(app, QiniuUploader.TOKEN_URL, server + "/server/token");
        PrefsUtil.put(app, QiniuUploader.UPLOAD_HOST, server.substring("http://".length()));
        com.qiniu.android.collect.Config.isRecord = false;
        com.qiniu.android.collect.Config.dnscacheDir = File.createTempFile("dnscache", null, dir).getPath();
        // Uploaded files are served under /files/, so an answered URL must start with this.
        return server + "/files/";
    }

    /** The photo at url, which must be a JPEG: its colour at the centre, the top bit of each channel. */
    static int colourAt(String url) throws Exception {
        byte[] bytes;
        try (InputStream in = new URL(url).openStream()) {
            bytes = in.readAllBytes();
        }
        // A JPEG starts with the bytes FF D8; read with the first byte low, they form 0xD8FF.
        assertEquals(0xD8FF, (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        // Masking with 0x808080 keeps each channel's top bit, so JPEG's small colour shifts don't
        // matter: a red decoded as 0xFE0102 still gives 0x800000.
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0x808080;
    }

    /** A one-colour photo. */
    static byte[] jpeg(int rgb) throws Exception {
        // A 32 × 24 image of one colour, so its centre keeps that colour through compression.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static ShadowActivity.IntentForResult started(MainActivity main) throws Exception {
        // Polls for up to five seconds, idling the main looper so a start posted there has
        // happened; returns null if nothing started in that time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
        }
        return null;
    }

    static void waitFinished(Activity screen) throws Exception {
        // Up to five seconds, idling the main looper each round, since finishing may wait on work
        // posted there.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
    }

    /** The user taps the shutter; the camera takes the still. */
    static void shoot(Activity screen, byte[] frame) {
        // Set before the click, since CameraImage reads it when the image is made.
        Camera.frame = frame;
        // textViewNext is the shutter.
        screen.findViewById(R.id.textViewNext).performClick();
        // Runs the main-looper work the click queued, so the capture takes place now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void giveBack(MainActivity main, ShadowActivity.IntentForResult started, Activity screen) {
        // Delivers the screen's result code and intent to MainActivity as the result for the
        // intent it started.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void normalCaptureUploadsThePhotoAndAnswersItsUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String files = standIn(app, folder.getRoot());
        MainActivity main = StartTest.startMain(null);
        // The type picks the screen's tip; shop_business_license asks for the business licence's
        // four corners in the frame.
        String call = Page.send(main, "Auth", "normalCapture", "{\"type\":\"shop_business_license\"}");

        ShadowActivity.IntentForResult started = started(main);
        NormalCaptureActivity screen = Robolectric.buildActivity(NormalCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.tipsContent)).getText().toString().startsWith("请将营业执照四角置于框内"));
        // A red frame, which colourAt later reads as 0x800000.
        shoot(screen, jpeg(0xFF0000));
        waitFinished(screen);
        giveBack(main, started, screen);

        JSONObject answer = Page.answer(call);
        assertTrue(answer.getBoolean("success"));
        String url = answer.getJSONObject("data").getString("value");
        assertTrue(url, url.startsWith(files));
        assertEquals(0x800000, colourAt(url));
        assertEquals(1, Camera.shots);
    }

    @Test
    public void aTapBeforeTheCameraIsOpenLeavesTheShutterWorking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String files = standIn(app, folder.getRoot());
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "normalCapture", "{\"type\":\"facade_img\"}");

        ShadowActivity.IntentForResult started = started(main);
        // The screen shows while the camera is still opening.
        NormalCaptureActivity screen = Robolectric.buildActivity(NormalCaptureActivity.class, started.intent).create().start().resume().get();
        View next = screen.findViewById(R.id.textViewNext);
        // This tap takes no still and leaves the shutter enabled, so the next tap still works.
        next.performClick();
        assertTrue(next.isEnabled());
        assertEquals(0, Camera.shots);
        // Idling lets the camera finish opening before the real shot.
        shadowOf(Looper.getMainLooper()).idle();
        shoot(screen, jpeg(0xFF0000));
        waitFinished(screen);
        giveBack(main, started, screen);
        assertTrue(Page.answer(call).getJSONObject("data").getString("value").startsWith(files));
    }

    @Test
    public void cardCaptureTakesFrontThenBackAndAnswersBothUrls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String files = standIn(app, folder.getRoot());
        MainActivity main = StartTest.startMain(null);
        // With no type, the card screen asks for the ID card's portrait side first.
        String call = Page.send(main, "Auth", "cardCapture", "{}");

        ShadowActivity.IntentForResult started = started(main);
        CardCaptureActivity screen = Robolectric.buildActivity(CardCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请拍摄身份证人像面", ((TextView) screen.findViewById(R.id.layoutFront)).getText().toString());
        shoot(screen, jpeg(0x00FF00));
        // After the first shot the back's layout shows and the screen stays open for the second.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutBack).getVisibility());
        assertFalse(screen.isFinishing());
        shoot(screen, jpeg(0x0000FF));
        waitFinished(screen);
        giveBack(main, started, screen);

        JSONObject data = Page.answer(call).getJSONObject("data");
        assertTrue(data.getString("front").startsWith(files));
        // Green was shot first and blue second, so front 0x008000 and back 0x000080 show the order
        // is kept.
        assertEquals(0x008000, colourAt(data.getString("front")));
        assertEquals(0x000080, colourAt(data.getString("back")));
        assertEquals(2, Camera.shots);
    }

    @Test
    public void faceCaptureAnswersTheRefusalAndOpensNoScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = StartTest.startMain(null);
        // Clearing the flag and calling onPrivacyAgreed again makes face initialisation run within
        // this test.
        App.faceInitialized = false;
        App.onPrivacyAgreed(main);
        boolean reported = false;
        // The failure is logged under tag "abc" with a message starting with the refusal text; any
        // one matching entry is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("abc")) {
            reported |= item.msg.startsWith("人脸识别初始化失败licence refused");
        }
        assertTrue(reported);
        assertFalse(FaceSDKManager.getInstance().getInitFlag());

        // With initialisation failed, faceCapture fails at once and no activity is started.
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
        // No camera permission in this test, so the call asks for it first.
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "normalCapture", "{}");
        ShadowActivity.PermissionsRequest request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The request is answered with a denial, one result for its one permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        JSONObject answer = Page.answer(call);
        assertFalse(answer.getBoolean("success"));
        assertEquals("拍照失败", answer.getString("message"));
        // Only the permission request started.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            // An intent without a component can only be the permission request; a capture screen
            // would name its class.
            assertNull(next.getComponent());
        }
        AlertDialog dialog = null;
        // Polls for up to a second for the dialog shown after the denial.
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
        // Backing out without a shot finishes the screen with no photo, so the call answers the
        // capture-failure message and the camera took nothing.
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
        String files = standIn(app, folder.getRoot());
        // A token server that hands out a token the stand-in never signed.
        MockWebServer tokens = new MockWebServer();
        // The policy is the URL-safe Base64 of a JSON with scope and deadline; the token joins it
        // to a key and a signature BackendServer never made.
        String policy = Base64.getUrlEncoder().encodeToString("{\"scope\":\"stand-in\",\"deadline\":4102444800}".getBytes());
        tokens.enqueue(new MockResponse().setBody(new JSONObject().put("success", true)
                .put("token", "stand-in:forged:" + policy).put("bucket_url", files).toString()));
        // Replaces the token URL standIn set, while the upload host still points at BackendServer,
        // which then refuses the token.
        PrefsUtil.put(app, QiniuUploader.TOKEN_URL, tokens.url("/server/token").toString());
        MainActivity main = StartTest.startMain(null);
        String call = Page.send(main, "Auth", "cardCapture", "{\"type\":\"bank_card\"}");
        ShadowActivity.IntentForResult started = started(main);
        CardCaptureActivity screen = Robolectric.buildActivity(CardCaptureActivity.class, started.intent).setup().get();
        assertEquals("请拍摄卡片正面", ((TextView) screen.findViewById(R.id.layoutFront)).getText().toString());
        shoot(screen, jpeg(0x00FF00));
        shoot(screen, jpeg(0x0000FF));
        waitFinished(screen);
        // The failed upload makes the screen finish cancelled, after both shots.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The uploader's first log under its tag is the refusal.
        assertEquals("bad token", ShadowLog.getLogsForTag("QiniuUploader").get(0).msg);
        // No files folder exists, so BackendServer stored neither photo.
        assertFalse(new File(folder.getRoot(), "files").exists());
        giveBack(main, started, screen);
        JSONObject answer = Page.answer(call);
        assertFalse(answer.getBoolean("success"));
        assertEquals("拍照失败", answer.getString("message"));
        tokens.shutdown();
    }
}
