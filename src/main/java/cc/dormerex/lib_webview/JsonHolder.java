/*
 * Holds one JSONObject in a final field and hands it back, unchanged, through getJson.
 */
package cc.dormerex.lib_webview;

import org.json.JSONObject;

public class JsonHolder {
    public final JSONObject json;

    public JsonHolder(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
