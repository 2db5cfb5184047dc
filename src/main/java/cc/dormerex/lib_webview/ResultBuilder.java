/*
 * Wraps a JsonParams object for chained puts. buildResult copies six fixed keys from it into a new
 * JsonParams and leaves any other keys out.
 */
package cc.dormerex.lib_webview;

public class ResultBuilder {


    public final JsonParams json;

    public ResultBuilder() {
        this(new JsonParams());
    }

    public ResultBuilder(JsonParams json) {
        this.json = json;
    }

    public ResultBuilder put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception error) {
            // A failed put is logged under the Plugin tag and the builder is still returned, so
            // the chain keeps going and only that key is absent.
            MonitorLogger.error(MonitorLogger.tag("Plugin"), "", error);
        }
        return this;
    }

    public ResultBuilder putResult(String key, ResultBuilder result) {
        return put(key, result.json);
    }

    public ResultBuilder putObject(String key, Object value) {
        return put(key, value);
    }

    public ResultBuilder putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public JsonParams buildResult() {
        JsonParams result = new JsonParams();
        result.putString("pluginId", json.getString("pluginId"));
        result.putString("methodName", json.getString("methodName"));
        // success is read with FALSE as its fallback, so a builder that never set it reports
        // failure.
        result.put("success", json.getBoolean("success", Boolean.FALSE));
        result.put("data", json.get("data"));
        result.put("error", json.get("error"));
        result.putString("message", json.getString("message"));
        return result;
    }

    @Override
    public String toString() {
        return json.toString();
    }

}
