/*
 * Checks the SharePlus plugin end to end. A request sent through the page must open a chooser
 * wrapping an ACTION_SEND intent, and the tests read back its text, subject and FileProvider
 * stream. The chooser's activity result becomes the callback's answer. sheet() finds the launched
 * chooser, and read() opens the shared file from the shareData folder. A LocalServer made fresh
 * for each test serves files for shareXFileByLink. Refusals are checked to answer exactly once and
 * open no sheet.
 */
package cc.dormerex.secretary.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class ShareTest {
    /**
     * Reassigned in setUp for each test; tests put a path and its bytes into bodies and pass
     * server.url(path) as the link, while a path not in bodies, such as /gone.pdf, makes the
     * download fail.
     */
    public LocalServer server;

    @Before
    public void setUp() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        // Closed after every test so one test's server never serves the next.
        server.close();
    }

    /**
     * The share sheet the plugin opened, waiting for it; null when none opened.
     */
    public static ShadowActivity.IntentForResult sheet(MainActivity main) throws Exception {
        // Polls for about 1 s (100 tries of 10 ms), idling the main looper between tries;
        // getNextStartedActivityForResult takes the intent off the queue, so a later call sees
        // only a later launch.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The file behind a content URI of the FileProvider's one root (shareData in the external
     * files folder).
     */
    public static String read(MainActivity main, Uri uri) throws Exception {
        return new String(Files.readAllBytes(new File(new File(main.getExternalFilesDir(null), "shareData"), uri.getLastPathSegment()).toPath()));
    }

    @Test
    public void shareOpensTheSheetWithTextLinkAndFiles() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // A base64 data URL whose bytes the plugin writes into shareData, so read() on the stream
        // must give back "notes".
        String file = "data:text/plain;base64," + Base64.encodeToString("notes".getBytes(), Base64.NO_WRAP);
        String callbackId = Page.send(main, "SharePlus", "share", new JSONObject().put("title", "T").put("text", "see")
                .put("url", "https://shop.example/p/1").put("files", new JSONArray().put(file)).toString());
        ShadowActivity.IntentForResult started = sheet(main);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser carries the send intent in EXTRA_INTENT; text and url are expected joined by
        // one space, and the title becomes EXTRA_SUBJECT.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("see https://shop.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("cc.dormerex.secretary.fileprovider", stream.getAuthority());
        assertEquals("notes", read(main, stream));
        // The read grant lets the app chosen in the sheet open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Feeds RESULT_OK back for the chooser intent, which the plugin turns into an answer with
        // data.success true.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        JSONObject answer = Page.answer(callbackId);
        assertTrue(answer.getJSONObject("data").getBoolean("success"));
    }

    @Test
    public void shareTextAndAFileByLinkOpenTheSheet() throws Exception {
        MainActivity main = StartTest.startMain(null);
        String text = Page.send(main, "SharePlus", "shareText", "{\"text\":\"hello\"}");
        ShadowActivity.IntentForResult started = sheet(main);
        assertEquals("hello", started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        // A cancelled sheet is still answered, but inside data as success false with an
        // error_message, not as a refused call.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = Page.answer(text).getJSONObject("data");
        assertFalse(cancelled.getBoolean("success"));
        assertEquals("用户取消分享", cancelled.getString("error_message"));

        // The plugin downloads the link before sharing; the stream's path ends with the given
        // fileName, and read() returns the served bytes.
        server.bodies.put("/docs/r.pdf", "pdf bytes".getBytes());
        Page.send(main, "SharePlus", "shareXFileByLink", new JSONObject().put("url", server.url("/docs/r.pdf")).put("fileName", "r.pdf").toString());
        Intent send = sheet(main).intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(stream.getPath().endsWith("/r.pdf"));
        assertEquals("pdf bytes", read(main, stream));
    }

    @Test
    public void refusedContentAnswersOnceAndOpensNoSheet() throws Exception {
        MainActivity main = StartTest.startMain(null);
        // An ftp link is refused at once, and a call with no text, link or files gets its own
        // message.
        JSONObject notHttp = Page.call(main, "SharePlus", "share", "{\"url\":\"ftp://shop.example/p\"}");
        assertFalse(notHttp.getBoolean("success"));
        assertEquals("链接格式不支持", notHttp.getString("message"));
        assertEquals("必须传入消息、链接或文件", Page.call(main, "SharePlus", "share", "{}").getString("message"));

        // A file outside the shared folder gives no content URI: one error, no sheet.
        String callbackId = Page.send(main, "SharePlus", "share", "{\"files\":[\"file:///etc/hosts\"]}");
        assertEquals("文件为空，无法分享", Page.answer(callbackId).getString("message"));
        // sheet() waits its full second here and must find nothing launched.
        assertNull(sheet(main));
        // Exactly one script for the id: the refusal is not followed by a second answer.
        assertEquals(1, ScriptRecorder.SCRIPTS.stream().filter(s -> s.contains("(\"" + callbackId + "\", ")).count());

        // /gone.pdf has no body on the server, so the download fails and the call answers with the
        // download error.
        JSONObject missing = Page.call(main, "SharePlus", "shareXFileByLink", new JSONObject().put("url", server.url("/gone.pdf")).put("fileName", "g.pdf").toString());
        assertEquals("下载文件错误", missing.getString("message"));
    }
}
