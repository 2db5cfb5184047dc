/*
 * Exercises the page-facing "Album" plugin and the web view's download handling end to end. Each
 * test starts the main activity, calls the plugin through Page, and checks the rows and file bytes
 * that land in a fake MediaStore. Before each test, recorded scripts are cleared, a fresh
 * MediaStoreFake is registered and a LocalServer is started; the server is stopped after the test.
 * URL downloads therefore travel over real HTTP on the loopback address. Images are built in
 * memory as solid-red PNGs, so a saved file can be decoded and its width compared with what was
 * sent.
 */
package cc.dormerex.secretary.media;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.os.Looper;
import android.util.Base64;
import android.webkit.DownloadListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    public MediaStoreFake media;
    public LocalServer server;

    @Before
    public void setUp() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        // The "media" authority is the one MediaStore content URIs use, so the app's inserts into
        // Images or Video tables reach this fake instance.
        media = Robolectric.setupContentProvider(MediaStoreFake.class, "media");
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Only the dimensions matter, since tests check the saved width; NATIVE graphics mode lets
     * compress and decode work on real pixel data.
     */
    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Reads the file behind a row and decodes it; undecodable bytes give null, and the caller's
     * getWidth then throws.
     */
    public static Bitmap saved(MediaStoreFake media, ContentValues row) throws Exception {
        byte[] bytes = media.bytes(row);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void saveAlbumLandsBase64AndUrlImagesInTheGallery() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // A data URL of a 4×3 PNG; NO_WRAP keeps the base64 on one line with no line breaks inside
        // it.
        String base64 = "data:image/png;base64," + Base64.encodeToString(png(4, 3), Base64.NO_WRAP);
        JSONObject fromBase64 = Page.call(main, "Album", "saveAlbum", new JSONObject().put("base64", base64).put("name", "a.jpg").toString());
        assertEquals("success", fromBase64.getJSONObject("data").getString("status"));
        // rows() keeps insertion order, so index 0 is this first save and index 1 below is the URL
        // save.
        ContentValues row = media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("a.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(4, saved(media, row).getWidth());

        server.bodies.put("/p.png", png(5, 2));
        // No name is passed here, so the test expects a generated name of the form
        // IMG_digits_digits.png.
        JSONObject fromUrl = Page.call(main, "Album", "saveAlbum", new JSONObject().put("imgUrl", server.url("/p.png")).toString());
        assertEquals("success", fromUrl.getJSONObject("data").getString("status"));
        row = media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(1);
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("IMG_\\d+_\\d+\\.png"));
        assertEquals(5, saved(media, row).getWidth());
    }

    @Test
    public void badImagesAnswerFail() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Bad content still answers success true at the call level and reports fail in
        // data.status; an empty request instead fails the call itself with a message.
        JSONObject bad = Page.call(main, "Album", "saveAlbum", "{\"base64\":\"@@ not base64 @@\"}");
        assertTrue(bad.getBoolean("success"));
        assertEquals("fail", bad.getJSONObject("data").getString("status"));
        // No body is registered for this path, so the server answers 404.
        JSONObject missing = Page.call(main, "Album", "saveAlbum", new JSONObject().put("imgUrl", server.url("/none.png")).toString());
        assertEquals("fail", missing.getJSONObject("data").getString("status"));
        JSONObject empty = Page.call(main, "Album", "saveAlbum", "{}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("base64 or imgUrl error", empty.getString("message"));
    }

    @Test
    public void saveVideoAlbumSavesTheVideoFromAUrl() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // Bytes are compared raw, so the body need not be a real video.
        byte[] video = "not really a video, but bytes".getBytes();
        server.bodies.put("/v/clip.mov", video);
        // The userAgent and cookie options are expected to arrive at the server as request
        // headers.
        JSONObject answer = Page.call(main, "Album", "saveVideoAlbum", new JSONObject().put("videoUrl", server.url("/v/clip.mov"))
                .put("userAgent", "PageUA").put("cookie", "k=v").toString());
        assertEquals("success", answer.getJSONObject("data").getString("status"));
        ContentValues row = media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("clip.mov", row.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        // The test expects the MIME type to follow the .mov name, and IS_PENDING to be 0 once
        // writing has finished.
        assertEquals("video/quicktime", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertArrayEquals(video, media.bytes(row));
        assertEquals("PageUA", server.requests.get(0).getFirst("User-Agent"));
        assertEquals("k=v", server.requests.get(0).getFirst("Cookie"));
    }

    @Test
    public void failedVideoDownloadLeavesNoRowAndAnswersAnError() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // With nothing served at this path the server answers 404; the message must carry that
        // code, and no video row may remain.
        JSONObject answer = Page.call(main, "Album", "saveVideoAlbum", new JSONObject().put("url", server.url("/gone.mp4")).toString());
        assertFalse(answer.getBoolean("success"));
        assertEquals("download video failed: 404", answer.getString("message"));
        assertTrue(media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void webViewDownloadsSaveVideosAndHandOtherFilesOn() throws Exception {
        MainActivity main = StartTest.startMain(null);
        server.bodies.put("/d", "video bytes".getBytes());
        // Takes the download listener held by the page's web view, so the test can play a
        // browser-started download.
        DownloadListener listener = Page.shadow(main).getDownloadListener();
        // The display name is expected to come from the quoted filename in Content-Disposition,
        // space included, even though the MIME type is generic.
        listener.onDownloadStart(server.url("/d"), "PageUA", "attachment; filename=\"my clip.mp4\"", "application/octet-stream", 11);
        assertEquals("正在保存视频到相册", ShadowToast.getTextOfLatestToast());
        // Saving finishes off the test thread, so this idles the main looper and sleeps, up to 500
        // rounds of about 10 ms, until the completion toast shows.
        for (int i = 0; i < 500 && !ShadowToast.showedToast("已保存至系统相册"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.showedToast("已保存至系统相册"));
        ContentValues row = media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("my clip.mp4", row.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertArrayEquals("video bytes".getBytes(), media.bytes(row));

        // A PDF without Content-Disposition is expected to be handed to an ACTION_VIEW activity
        // for its URL rather than saved, leaving the video row count at 1.
        listener.onDownloadStart(server.url("/report.pdf"), "PageUA", null, "application/pdf", 10);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url("/report.pdf"), opened.getDataString());
        assertEquals(1, media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
    }
}
