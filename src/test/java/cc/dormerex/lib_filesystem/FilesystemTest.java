/*
 * Drives the Filesystem plugin through the same JSON bridge a page uses, calling Page.call on an
 * activity from StartTest.startMain and checking each answer's success, data and message fields.
 * The tests write real files under the activity's external files directory, read them back through
 * the plugin, and also inspect them directly with java.io.File, so the plugin's path resolution
 * and the direct path must agree. Recorded scripts are cleared before every test so no answer
 * carries over from an earlier test.
 */
package cc.dormerex.lib_filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class FilesystemTest {
    MainActivity main;

    @Before
    public void start() {
        ScriptRecorder.SCRIPTS.clear();
        main = StartTest.startMain(null);
    }

    /**
     * Returns the answer object for one call; options is passed as raw JSON text, so the quoting
     * in callers must be exact.
     */
    JSONObject fs(String method, String options) throws Exception {
        return Page.call(main, "Filesystem", method, options);
    }

    @Test
    public void writeReadListStatDelete() throws Exception {
        JSONObject write = fs("writeFile", "{\"path\":\"notes/a.txt\",\"directory\":\"EXTERNAL\",\"data\":\"你好 hi\",\"encoding\":\"utf8\",\"recursive\":true}");
        assertTrue(write.getBoolean("success"));
        File file = new File(main.getExternalFilesDir(null), "notes/a.txt");
        assertEquals("file://" + file.getAbsolutePath(), write.getJSONObject("data").getString("uri"));

        String at = "\"path\":\"notes/a.txt\",\"directory\":\"EXTERNAL\"";
        assertEquals("你好 hi", fs("readFile", "{" + at + ",\"encoding\":\"utf8\"}").getJSONObject("data").getString("data"));
        JSONArray files = fs("readdir", "{\"path\":\"notes\",\"directory\":\"EXTERNAL\"}").getJSONObject("data").getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        JSONObject stat = fs("stat", "{" + at + "}").getJSONObject("data");
        assertEquals("file", stat.getString("type"));
        // Size counts the bytes of the UTF-8 data: two CJK characters at three bytes each, plus a
        // space and two letters, so 6 + 1 + 2 = 9.
        assertEquals(9, stat.getLong("size"));

        assertTrue(fs("deleteFile", "{" + at + "}").getBoolean("success"));
        assertFalse(file.exists());
        // Reading after the delete gives an error answer rather than empty data.
        assertEquals("File does not exist", fs("readFile", "{" + at + "}").getString("message"));

        // Resolved, notes/.. returns to the EXTERNAL root and the next three .. steps climb three
        // levels above it, so the write is refused.
        JSONObject escape = fs("writeFile", "{\"path\":\"notes/../../../../x.txt\",\"directory\":\"EXTERNAL\",\"data\":\"aGk=\"}");
        assertFalse(escape.getBoolean("success"));
        assertTrue(escape.getString("message").startsWith("Unsafe path"));
    }

    @Test
    public void unsafePathsAreRefused() throws Exception {
        // Encoded parent steps, an absolute path outside storage, a file:// URI outside storage,
        // a relative path with no directory.
        String[] paths = {"{\"path\":\"%252e%252e/x\",\"directory\":\"EXTERNAL\"}", "{\"path\":\"/etc/hosts\"}",
                "{\"path\":\"file:///etc/hosts\"}", "{\"path\":\"x.txt\"}"};
        for (String path : paths) {
            // Only the text before the first colon is compared, because the message may carry
            // detail after it; the JSON options serve as the assertion message, so a failure names
            // the input.
            assertEquals(path, "Unsafe path", fs("readFile", path).getString("message").split(":")[0]);
        }
        assertEquals("content:// paths are not supported", fs("readFile", "{\"path\":\"content://media/external/1\"}").getString("message"));
        // DATA is refused, and the message echoes the directory name that was given.
        assertEquals("Unsupported directory: DATA", fs("readFile", "{\"path\":\"a\",\"directory\":\"DATA\"}").getString("message"));
        assertEquals("Must provide a path", fs("stat", "{\"directory\":\"EXTERNAL\"}").getString("message"));
    }

    @Test
    public void base64DataUrlIsDecodedAndAppended() throws Exception {
        String at = "\"path\":\"b.bin\",\"directory\":\"EXTERNAL_STORAGE\"";
        // The data: URL prefix is dropped, and only the base64 part after the comma is written.
        assertTrue(fs("writeFile", "{" + at + ",\"data\":\"data:text/plain;base64,aGk=\"}").getBoolean("success"));
        assertTrue(fs("appendFile", "{" + at + ",\"data\":\"IQ==\"}").getBoolean("success"));
        // With no encoding, readFile answers with the base64 of the whole file, which is the
        // written bytes followed by the appended ones.
        assertEquals("aGkh", fs("readFile", "{" + at + "}").getJSONObject("data").getString("data"));
        assertEquals("Must provide data to write", fs("appendFile", "{" + at + "}").getString("message"));
        // With no encoding the data is taken as base64, as the calls above show, and a single
        // character is not valid base64, so this write fails.
        assertFalse(fs("writeFile", "{" + at + ",\"data\":\"a\"}").getBoolean("success"));
    }

    @Test
    public void foldersNeedRecursiveWhenNotEmptyOrMissing() throws Exception {
        String dir = "\"path\":\"d/e\",\"directory\":\"EXTERNAL\"";
        // Without recursive, writeFile does not create missing parent folders.
        assertEquals("Parent folder doesn't exist", fs("writeFile", "{\"path\":\"d/e/f.txt\",\"directory\":\"EXTERNAL\",\"data\":\"x\",\"encoding\":\"utf8\"}").getString("message"));
        // A non-recursive mkdir of d/e fails because d does not exist yet.
        assertEquals("Unable to create directory", fs("mkdir", "{" + dir + "}").getString("message"));
        assertTrue(fs("mkdir", "{" + dir + ",\"recursive\":true}").getBoolean("success"));
        assertEquals("Directory exists", fs("mkdir", "{" + dir + "}").getString("message"));
        assertTrue(fs("writeFile", "{\"path\":\"d/e/f.txt\",\"directory\":\"EXTERNAL\",\"data\":\"x\",\"encoding\":\"utf8\"}").getBoolean("success"));
        String top = "\"path\":\"d\",\"directory\":\"EXTERNAL\"";
        // rmdir on a folder with contents needs recursive; with it, the whole tree under d is
        // removed, as the direct File check confirms.
        assertEquals("Directory is not empty", fs("rmdir", "{" + top + "}").getString("message"));
        assertTrue(fs("rmdir", "{" + top + ",\"recursive\":true}").getBoolean("success"));
        assertFalse(new File(main.getExternalFilesDir(null), "d").exists());
    }
}
