/*
 * Tests the "Download" plugin against Robolectric's DownloadManager shadow. Requests the plugin
 * queues are inspected through the shadow. Progress is driven by setting bytes and sizes, and
 * completion by setting a status and sending the DOWNLOAD_COMPLETE broadcast. setUp resets static
 * state that would otherwise carry over between tests in one JVM. Most tests first accept privacy
 * consent through startAgreed; the consent-free test shows downloads being refused before it.
 * Events sent to the page are registered with Page.send and read back with Page.answer.
 */
package cc.dormerex.secretary.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.global.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class DownloadTest {
    public DownloadManager manager;

    /**
     * Static state of earlier tests is cleared (StartTest.startMain plays the service binding).
     */
    @Before
    public void setUp() {
        ScriptRecorder.SCRIPTS.clear();
        App.faceInitialized = false;
        DownloadClient.getInstance().service = null;
        manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Consent work may be posted to the main looper, so it is idled before returning to make sure
     * the plugin sees the agreed state.
     */
    public MainActivity startAgreed() {
        MainActivity main = StartTest.startMain(null);
        App.onPrivacyAgreed(main);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The status must be set before the broadcast, because the receiver that handles the broadcast
     * reads the request's status; idling then lets that receiver run.
     */
    public void complete(long id) {
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadCarriesTheOptionsAnswersItsRowAndStops() throws Exception {
        MainActivity main = startAgreed();
        JSONObject answer = Page.call(main, "Download", "download", new JSONObject().put("url", "http://127.0.0.1:1/files/r.pdf")
                .put("filename", "r.pdf").put("notificationVisibility", DownloadManager.Request.VISIBILITY_HIDDEN)
                .put("allowedOverRoaming", true).put("visibleInDownloadsUi", false).put("title", "Report")
                .put("description", "Q3").put("mimeType", "application/pdf").toString());
        // The id in data.id is the DownloadManager id, used below to look up the shadow request.
        long id = answer.getJSONObject("data").getLong("id");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("http://127.0.0.1:1/files/r.pdf", request.getUri().toString());
        // Only the suffix is checked: the given filename must end the destination path inside the
        // downloads folder.
        assertTrue(request.getDestination().toString().endsWith("/r.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertTrue(request.getAllowedOverRoaming());
        assertFalse(request.getVisibleInDownloadsUi());
        assertEquals("Report", request.getTitle().toString());
        assertEquals("Q3", request.getDescription().toString());
        assertEquals("application/pdf", request.getMimeType().toString());

        // After 10 of 40 bytes, queryStatus is expected to report the shadow's total size, 40,
        // along with the id and title.
        request.setBytesSoFar(10);
        request.setTotalSize(40);
        JSONObject row = Page.call(main, "Download", "queryStatus", "{\"id\":" + id + "}");
        assertEquals(id, row.getJSONObject("data").getLong("id"));
        assertEquals("Report", row.getJSONObject("data").getString("title"));
        assertEquals(40, row.getJSONObject("data").getLong("totalSizeBytes"));

        // Stopping is expected to remove the request from the manager, so the lookup returns null.
        JSONObject stop = Page.call(main, "Download", "stopDownload", "{\"id\":" + id + "}");
        assertTrue(stop.getBoolean("success"));
        assertNull(shadowOf(manager).getRequest(id));
    }

    @Test
    public void progressAndCompletionReachThePage() throws Exception {
        MainActivity main = startAgreed();
        // Page.send returns a handle; Page.answer later reads the event delivered to that handle.
        String progress = Page.send(main, "Download", "addListener", "{\"eventName\":\"downloadProgress\"}");
        String complete = Page.send(main, "Download", "addListener", "{\"eventName\":\"downloadComplete\"}");
        long id = Page.call(main, "Download", "download", "{\"url\":\"http://127.0.0.1:1/a.zip\",\"fileName\":\"a.zip\"}")
                .getJSONObject("data").getLong("id");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // 50 of 200 bytes gives the expected fraction 50 / 200 = 0.25; no broadcast is needed for
        // progress to reach the page.
        request.setBytesSoFar(50);
        request.setTotalSize(200);
        JSONObject first = Page.answer(progress).getJSONObject("data");
        assertEquals(0.25, first.getDouble("fraction"), 0.001);
        assertEquals(id, first.getLong("id"));

        complete(id);
        JSONObject done = Page.answer(complete).getJSONObject("data");
        assertEquals(id, done.getLong("id"));
        assertTrue(done.getString("url").startsWith("content://"));
    }

    @Test
    public void aFailedDownloadIsNotReportedAsDone() throws Exception {
        MainActivity main = startAgreed();
        String progress = Page.send(main, "Download", "addListener", "{\"eventName\":\"downloadProgress\"}");
        long id = Page.call(main, "Download", "download", "{\"url\":\"http://127.0.0.1:1/a.zip\",\"fileName\":\"a.zip\"}")
                .getJSONObject("data").getLong("id");
        // The request is marked failed before the same broadcast a success would send.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // No recorded script may mention the quoted progress handle, so nothing at all is
        // delivered to that listener for a failed download.
        for (String script : ScriptRecorder.SCRIPTS) {
            assertFalse(script, script.contains(JSONObject.quote(progress)));
        }
    }

    @Test
    public void listenersOutliveAGarbageCollection() throws Exception {
        // Real download ids are large, so their boxed Longs are not shared by the JVM's cache.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 5000L);
        MainActivity main = startAgreed();
        Page.send(main, "Download", "addListener", "{\"eventName\":\"downloadProgress\"}");
        String complete = Page.send(main, "Download", "addListener", "{\"eventName\":\"downloadComplete\"}");
        long id = Page.call(main, "Download", "download", "{\"url\":\"http://127.0.0.1:1/a.zip\",\"fileName\":\"a.zip\"}")
                .getJSONObject("data").getLong("id");
        // Several collections with pauses in between; the completion event must still reach the
        // page afterwards, so the registration has to stay strongly reachable throughout.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(20);
        }
        complete(id);
        assertEquals(id, Page.answer(complete).getJSONObject("data").getLong("id"));
    }

    @Test
    public void beforeConsentADownloadAnswersIdZero() throws Exception {
        // Without consent the plugin answers id 0 and queues nothing with the manager.
        MainActivity main = StartTest.startMain(null);
        JSONObject answer = Page.call(main, "Download", "download", "{\"url\":\"http://127.0.0.1:1/a.zip\",\"fileName\":\"a.zip\"}");
        assertEquals(0, answer.getJSONObject("data").getLong("id"));
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void downloadOutsideTheDownloadsFolderIsRefused() throws Exception {
        MainActivity main = startAgreed();
        // A name that climbs out with ../ is refused the same way as no consent: id 0 and an empty
        // queue.
        JSONObject answer = Page.call(main, "Download", "download", "{\"url\":\"http://127.0.0.1:1/a.zip\",\"fileName\":\"../../a.zip\"}");
        assertEquals(0, answer.getJSONObject("data").getLong("id"));
        assertEquals(0, shadowOf(manager).getRequestCount());
    }
}
