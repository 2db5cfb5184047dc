/*
 * Wraps JSONObject so plugin code can chain puts without handling JSONException. Reads are by type
 * and give null or a default instead of an exception when a key is missing or holds another type.
 */
package cc.dormerex.lib_webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object that travels between page and plugins. Puts return this and never throw; a
 * value that JSON can't hold is dropped.
 */
public class JsonParams extends JSONObject {

    public JsonParams() {
    }

    public JsonParams(String json) throws JSONException {
        super(json);
    }

    /**
     * Copies by writing out and reparsing the text, so nested objects come back as plain
     * JSONObjects, not JsonParams.
     */
    public static JsonParams fromJson(JSONObject object) throws JSONException {
        return new JsonParams(object.toString());
    }

    @Override
    public JsonParams put(String key, Object value) {
        // JSONObject.put throws for a null key or a NaN or infinite number; swallowing that leaves
        // any earlier value under the key as it was, while a null value removes the key.
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JsonParams put(String key, boolean value) {
        // Boxing sends every primitive through put(String, Object), so all of them share its error
        // handling.
        return put(key, (Object) value);
    }

    @Override
    public JsonParams put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JsonParams put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JsonParams put(String key, double value) {
        return put(key, (Object) value);
    }

    public JsonParams putString(String key, String value) {
        return put(key, value);
    }

    public JsonParams putValue(String key, Object value) {
        return put(key, value);
    }

    /**
     * Null when the key is missing or its value is not a string.
     */
    @Override
    public String getString(String key) {
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = opt(key);
        // Only a stored Boolean counts; the string "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInteger(String key) {
        Object value = opt(key);
        // Only an Integer counts: a parsed 3.0 is a Double and 5000000000 is a Long, so both give
        // null.
        return value instanceof Integer ? (Integer) value : null;
    }

    /**
     * Null when the key is missing.
     */
    @Override
    public Object get(String key) {
        return opt(key);
    }
}
