/*
 * Checks how NotificationParser reads push payloads into one JsonParams shape with a title, a
 * summary and an extra object. The inputs covered are JSON bodies, query-string extras, bare text
 * and intents. The second argument is the same in every call and plays no part in the assertions.
 */
package cc.dormerex.secretary.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.notification.NotificationParser;
import cc.dormerex.lib_webview.JsonParams;

@RunWith(RobolectricTestRunner.class)
public class NotificationParserTest {
    /**
     * Every parser output keeps its extras under "extra", so each check reads them through this.
     */
    private static JSONObject extra(JsonParams parsed) throws Exception {
        return parsed.getJSONObject("extra");
    }

    @Test
    public void jsonPayloads() throws Exception {
        // A body given as JSON text is read as the notification itself.
        JsonParams body = NotificationParser.parseRawPayload("{\"body\":\"{\\\"title\\\":\\\"T\\\",\\\"content\\\":\\\"C\\\",\\\"extras\\\":{\\\"a\\\":1}}\"}", "t");
        assertEquals("T", body.getString("title"));
        // content is read as the summary.
        assertEquals("C", body.getString("summary"));
        assertEquals(1, extra(body).getInt("a"));

        // Extras as a query string under extraMap.
        JsonParams query = NotificationParser.parseRawPayload("{\"title\":\"T\",\"text\":\"X\",\"extraMap\":\"a=1&b=%E4%B8%AD\"}", "t");
        assertEquals("X", query.getString("summary"));
        // The extra value is percent-decoded, as the expected character shows.
        assertEquals("中", extra(query).getString("b"));

        // No extras object: every key that is not a notification field is an extra.
        JsonParams custom = NotificationParser.parseRawPayload("{\"android.title\":\"T\",\"url\":\"/x\",\"type\":\"t\"}", "t");
        assertEquals("T", custom.getString("title"));
        assertEquals("/x", extra(custom).getString("url"));
        // type counts as a notification field, so it stays out of the extras.
        assertFalse(extra(custom).has("type"));
    }

    @Test
    public void textPayloads() throws Exception {
        // link_url keeps the whole decoded rest, '&' included.
        JsonParams link = NotificationParser.parseRawExtra("link_url=https%3A%2F%2Fa.example%2Fp%3Fx%3D1%26y%3D2", "t");
        assertEquals("https://a.example/p?x=1&y=2", link.getString("link_url"));
        // Text without key=value form is kept whole under raw by parseRawExtra, while
        // parseRawPayload gives null for the same text.
        assertEquals("hello", NotificationParser.parseRawExtra("hello", "t").getString("raw"));
        assertNull(NotificationParser.parseRawPayload("hello", "t"));
        // buildNotification answers null for a null first argument.
        assertNull(NotificationParser.buildNotification(null, "null", new JsonParams()));
    }

    @Test
    public void intentSources() throws Exception {
        // A "data" extra holding a query string is parsed into extra fields.
        JsonParams fromField = NotificationParser.parseIntent(new Intent().putExtra("data", "page=home"), "t");
        assertEquals("home", extra(fromField).getString("page"));

        Intent clip = new Intent();
        // JSON placed in the intent's ClipData is read as well, keeping its extra object.
        clip.setClipData(ClipData.newPlainText("push", "{\"title\":\"T\",\"extra\":{\"id\":\"9\"}}"));
        assertEquals("9", extra(NotificationParser.parseIntent(clip, "t")).getString("id"));

        // Any other extras are taken as they are.
        JsonParams plain = NotificationParser.parseIntent(new Intent().putExtra("orderId", 5), "t");
        // The int extra 5 comes back as the string "5".
        assertEquals("5", extra(plain).getString("orderId"));
        // An intent with nothing to read gives null.
        assertNull(NotificationParser.parseIntent(new Intent(), "t"));
    }
}
