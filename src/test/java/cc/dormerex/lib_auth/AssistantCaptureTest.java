/*
 * Calls the methods of the page's window.Assistant interface on a started MainActivity and checks
 * which page function each one calls back, and with what argument. Each camera method starts a
 * capture screen for result, and photograph() builds that screen, shoots it and hands its result
 * back. The photos are uploaded to a BackendServer rooted in a temporary folder. The album methods
 * write rows into a fake MediaStore provider, and the video method first downloads from a
 * LocalServer.
 */
package cc.dormerex.lib_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.alipay.android.phone.scancode.export.adapter.ScanActivity;
import com.qiniu.android.storage.UploadManager;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import cc.dormerex.lib_auth.card.CardCaptureActivity;
import cc.dormerex.lib_auth.normal.NormalCaptureActivity;
import cc.dormerex.secretary.AssistantPage;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.WebAppInterface;
import cc.dormerex.secretary.media.AlbumTest;
import cc.dormerex.secretary.media.LocalServer;
import cc.dormerex.secretary.media.MediaStoreFake;

import server.BackendServer;

/**
 * window.Assistant's camera and album calls through MainActivity; AuthTest's camera and the
 * backend stand-in play the device and the upload service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AssistantPage.class, AuthTest.Camera.class, AuthTest.CameraImage.class})
public class AssistantCaptureTest {
    // Root for BackendServer's files, new for each test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() {
        // Both lists are static and outlive a test, so they are emptied first.
        ScriptRecorder.SCRIPTS.clear();
        AssistantPage.URLS.clear();
        MainActivity.baseUrl = "https://www.company.example";
        app = RuntimeEnvironment.getApplication();
        ((AtomicBoolean) ReflectionHelpers.getStaticField(UploadManager.class, "atomicLocalPrefetch")).set(true);
        // One back-facing camera with id "0" gives the capture screens a camera to open.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // shots is static and would otherwise count across tests.
        AuthTest.Camera.shots = 0;
        // Held up front, so each camera call opens its screen without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopStandIn() throws Exception {
        BackendServer.stop();
    }

    /** The capture screen the call opened: the user takes each photo, the screen gives them back. */
    static void photograph(MainActivity main, Class<? extends android.app.Activity> screenClass, int photos) throws Exception {
        // started() waits up to five seconds for the screen the call started for result, and its
        // intent builds the screen as the system would.
        ShadowActivity.IntentForResult started = AuthTest.started(main);
        android.app.Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        for (int i = 0; i < photos; i++) {
            // Each photo gets its own colour, 0x00FF00 + i: 0x00FF00 for the first, 0x00FF01 for
            // the second.
            AuthTest.shoot(screen, AuthTest.jpeg(0x00FF00 + i));
        }
        AuthTest.waitFinished(screen);
        // Feeding the finished screen's result to MainActivity is what makes the call answer its
        // page function.
        AuthTest.giveBack(main, started, screen);
    }

    @Test
    public void cameraCallsAnswerTheirPageFunctions() throws Exception {
        // One uploaded photo as the page receives it: a single-quoted string of the served file
        // address, matched literally, then 32 hex digits and .jpg.
        String url = "'" + Pattern.quote(AuthTest.standIn(app, folder.getRoot())) + "[0-9a-f]{32}\\.jpg'";
        MainActivity main = StartTest.startMain(null);
        WebAppInterface assistant = AssistantPage.of(main);

        assistant.captureIdCard("onIdCard");
        photograph(main, CardCaptureActivity.class, 2);
        // The ID card answers two such strings, front and back, joined by ", ".
        assertTrue(AssistantPage.called("onIdCard").matches(url + ", " + url));
        assistant.capturePhotos("onPhoto");
        photograph(main, NormalCaptureActivity.class, 1);
        assertTrue(AssistantPage.called("onPhoto").matches(url));
        assistant.captureBusinessLicense();
        photograph(main, NormalCaptureActivity.class, 1);
        // The business licence answers a fixed page function rather than one the call names.
        assertTrue(AssistantPage.called("getBase64ImgFromAndroidCharter").matches(url));

        // The Baidu face licence is refused: liveness answers an empty image and opens nothing.
        assistant.getLivenessImage("onFace");
        assertEquals("''", AssistantPage.called("onFace"));

        // Before scanning, a back camera is also registered through the older Camera API, separate
        // from the camera2 one in setUp.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        assistant.scanQrString("onScan");
        Intent scan = null;
        // The scanner is started with startActivity, not for result, so it is polled with
        // getNextStartedActivity for up to five seconds.
        for (int i = 0; i < 500 && scan == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            scan = shadowOf(main).getNextStartedActivity();
            Thread.sleep(10);
        }
        // see() hands the scanner the decoded text, which the page function receives as plain
        // text, read back with calledWithText.
        Robolectric.buildActivity(ScanActivity.class, scan).setup().get().see("https://shop.company.example/p/42");
        assertEquals("https://shop.company.example/p/42", AssistantPage.calledWithText("onScan"));
    }

    // Native graphics lets the saved image be decoded so its width can be checked.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumCallsSaveToTheGalleryAndAnswerTheirStatus() throws Exception {
        // The fake provider, under the "media" authority, keeps the inserted rows per content URI.
        MediaStoreFake media = Robolectric.setupContentProvider(MediaStoreFake.class, "media");
        // try-with-resources closes the server even when an assertion fails.
        try (LocalServer server = new LocalServer()) {
            MainActivity main = StartTest.startMain(null);
            WebAppInterface assistant = AssistantPage.of(main);
            // A 4 × 3 PNG sent as a data URL; a saved width of 4 shows the pixels were stored.
            assistant.saveImage("data:image/png;base64," + Base64.encodeToString(AlbumTest.png(4, 3), Base64.NO_WRAP), "onImage");
            assertEquals("success", new JSONObject(AssistantPage.called("onImage")).getString("status"));
            ContentValues image = media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
            assertEquals(4, AlbumTest.saved(media, image).getWidth());

            // bodies maps a request path to the bytes the server returns.
            server.bodies.put("/v/clip.mp4", "video bytes".getBytes());
            assistant.saveVideo(server.url("/v/clip.mp4"), "clip.mp4", "onVideo");
            assertEquals("success", new JSONObject(AssistantPage.called("onVideo")).getString("status"));
            assertEquals("clip.mp4", media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0).getAsString(MediaStore.Video.Media.DISPLAY_NAME));
            // /gone.mp4 has no body, so the download gets 404, which the fail status carries in
            // its message.
            assistant.saveVideo(server.url("/gone.mp4"), "gone.mp4", "onVideo");
            JSONObject failed = new JSONObject(AssistantPage.called("onVideo"));
            assertEquals("fail", failed.getString("status"));
            assertEquals("download video failed: 404", failed.getString("message"));
            // Still one video row: the failed download stored nothing.
            assertTrue(media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size() == 1);
        }
    }
}
