/*
 * Drives the ScreenShot plugin through the page bridge under Robolectric. Each test starts
 * MainActivity and registers a screenShotChange listener. shoot() then writes a PNG and inserts
 * its MediaStore row, so the plugin's content observer fires. Answers are read back from
 * ScriptRecorder.SCRIPTS, the scripts the app ran in the page. setUp empties that list, and some
 * tests clear it again so that only later answers count. The tests cover the event's contents,
 * stop holding across a pause and resume, which rows are skipped, and the READ_MEDIA_IMAGES
 * request and its denial.
 */
package cc.dormerex.secretary.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the event's JPEG check and
 * AlbumTest.png rely on; ScriptRecorder is installed as a shadow so the scripts sent to the page
 * end up in SCRIPTS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest {

    @Before
    public void setUp() {
        // SCRIPTS is static and outlives each test, so answers left from an earlier test would
        // otherwise satisfy answered().
        ScriptRecorder.SCRIPTS.clear();
        // Registers MediaStoreFake under the media authority, so the inserts made by shoot() reach
        // it through the content resolver.
        Robolectric.setupContentProvider(MediaStoreFake.class, "media");
    }

    /**
     * A new image file and its MediaStore row, as the system adds them; the observers then see
     * the change after the monitor's 500 ms wait.
     */
    public static String shoot(String name, int width, int height, long taken) throws Exception {
        // Not under the test's own folder, whose name holds "ScreenShot".
        File file = new File(Files.createTempDirectory("pictures").toFile(), name);
        Files.write(file.toPath(), AlbumTest.png(width, height));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        row.put(MediaStore.MediaColumns.WIDTH, width);
        row.put(MediaStore.MediaColumns.HEIGHT, height);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // 600 ms passes the monitor's 500 ms wait by 100 ms, so the plugin has looked at the new
        // row before shoot() returns and the caller can check for an answer at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return file.getPath();
    }

    public static boolean answered(String callbackId) {
        // Matches any recorded call whose first argument is the quoted id, whatever function was
        // called, so any answer or event for that id counts.
        return ScriptRecorder.SCRIPTS.stream().anyMatch(s -> s.contains("(\"" + callbackId + "\", "));
    }

    public static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void startSendsNewScreenshotsUntilStop() throws Exception {
        grant();
        MainActivity main = StartTest.startMain(null);
        // Sent rather than called: the listener's id is kept and later receives each screenshot
        // event, read with Page.answer.
        String listener = Page.send(main, "ScreenShot", "addListener", "{\"eventName\":\"screenShotChange\"}");
        assertTrue(Page.call(main, "ScreenShot", "start", "{}").getBoolean("success"));
        String path = shoot("Screenshot_1.png", 60, 40, System.currentTimeMillis());
        JSONObject event = Page.answer(listener).getJSONObject("data");
        assertEquals(path, event.getString("path"));
        assertEquals(60, event.getInt("originWidth"));
        assertEquals(40, event.getInt("height"));
        String value = event.getString("value");
        assertTrue(value.startsWith("data:image/jpg;base64,"));
        // Cuts the data URL header up to the first comma before decoding; a decoded width of 60
        // shows the 60x40 image went out at its full width.
        byte[] jpg = Base64.decode(value.substring(value.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals(60, BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth());

        assertTrue(Page.call(main, "ScreenShot", "stop", "{}").getBoolean("success"));
        // Cleared after stop so the assertFalse below sees only scripts produced by the second
        // shot.
        ScriptRecorder.SCRIPTS.clear();
        shoot("Screenshot_2.png", 60, 40, System.currentTimeMillis());
        assertFalse(answered(listener));
    }

    @Test
    public void stopHoldsAfterTheAppComesBack() throws Exception {
        grant();
        MainActivity main = StartTest.startMain(null);
        String listener = Page.send(main, "ScreenShot", "addListener", "{\"eventName\":\"screenShotChange\"}");
        Page.call(main, "ScreenShot", "start", "{}");
        Page.call(main, "ScreenShot", "stop", "{}");
        // The test expects the observer removed by stop to stay off when the activity pauses and
        // resumes.
        main.onPause();
        main.onResume();
        ScriptRecorder.SCRIPTS.clear();
        shoot("Screenshot_4.png", 60, 40, System.currentTimeMillis());
        assertFalse(answered(listener));
    }

    @Test
    public void onlyFreshScreenSizedScreenshotsAreSentOnce() throws Exception {
        grant();
        MainActivity main = StartTest.startMain(null);
        String listener = Page.send(main, "ScreenShot", "addListener", "{\"eventName\":\"screenShotChange\"}");
        Page.call(main, "ScreenShot", "start", "{}");
        long now = System.currentTimeMillis();
        // Each of the next three rows breaks one rule: IMG_1 has no screenshot name, the second
        // was taken 60000 ms ago, and 3000x3000 is not screen-sized, so none may reach the
        // listener.
        shoot("IMG_1.png", 60, 40, now);
        shoot("Screenshot_old.png", 60, 40, now - 60000);
        shoot("Screenshot_big.png", 3000, 3000, now);
        assertFalse(answered(listener));
        shoot("Screenshot_3.png", 60, 40, now);
        assertTrue(answered(listener));
        ScriptRecorder.SCRIPTS.clear();
        // Another change while the same screenshot is still the newest row.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // No answer here means the same newest row is not sent a second time when another change
        // is reported.
        assertFalse(answered(listener));
    }

    @Test
    public void permissionIsAskedForAndADenialRefusesStart() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String start = Page.send(main, "ScreenShot", "start", "{}");
        ShadowActivity.PermissionsRequest request = null;
        // The request may only follow queued or background work, so the main looper is polled for
        // up to about 5 s (500 tries of 10 ms); if none comes, request stays null and the
        // assertion below fails on it.
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // Denying the only requested permission answers the pending start callback with success
        // false and the plugin's message.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject refused = Page.answer(start);
        assertFalse(refused.getBoolean("success"));
        assertEquals("缺少读取相册图片权限", refused.getString("message"));

        // Granting afterwards shows that getPermissions reports the current grant, not the earlier
        // denial.
        grant();
        JSONObject granted = Page.call(main, "ScreenShot", "getPermissions", "{}");
        assertTrue(granted.getJSONObject("data").getBoolean("granted"));
    }
}
