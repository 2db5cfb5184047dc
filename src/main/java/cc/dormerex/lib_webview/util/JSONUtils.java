/*
 * Static helpers that read a value from nested JSON by a dot-separated path, returning a fallback
 * instead of throwing. Each getter first takes the last path segment with getDeepestKey, then
 * walks every earlier segment as a nested object with getDeepestObject, and reads that last
 * segment from the object reached. Any JSONException along the way, such as a missing segment or
 * one that is not an object, is caught in the getter and turned into the default value, or null
 * for getObject.
 */
package cc.dormerex.lib_webview.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：JSON解析工具类
 */
public class JSONUtils {
    /**
     * 按点分隔的路径取值
     * @param json 原始json数据
     * @param key 以点分隔的多层路径，如 a.b.c：依次进入 a、b，再取 c
     * @param defValue 默认值
     */
    public static String getString(JSONObject json, String key, String defValue) {
        // The last segment is the key actually read; for "a.b.c" it is "c", and for "name" with no
        // dots it is "name" itself.
        String deepest = getDeepestKey(key);
        JSONObject object;
        String jsonString;
        try {
            object = getDeepestObject(json, key);
            jsonString = object.getString(deepest);
            if (jsonString == null)
                return defValue;
            return jsonString;

        } catch (JSONException e) {
            return defValue;
        }
    }

    /**
     * A JSONException from a missing or non-boolean value gives defValue, so a false result cannot
     * tell a stored false from a failure.
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defValue) {
        String deepest = getDeepestKey(key);
        JSONObject object;
        try {
            object = getDeepestObject(json, key);
            return object.getBoolean(deepest);
        } catch (JSONException e) {
            return defValue;
        }
    }

    public static int getInt(JSONObject json, String key, int defValue) {
        String deepest = getDeepestKey(key);
        JSONObject object;
        try {
            object = getDeepestObject(json, key);
            return object.getInt(deepest);
        } catch (JSONException e) {
            return defValue;
        }
    }

    /**
     * Unlike the other getters, there is no default parameter: a missing path or a non-object
     * value returns null.
     */
    public static JSONObject getObject(JSONObject json, String key) {
        String deepest = getDeepestKey(key);
        JSONObject object;
        try {
            object = getDeepestObject(json, key);
            JSONObject subObject;
            subObject = object.getJSONObject(deepest);
            return subObject;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String[] getArray(JSONObject jsonObject, String key, String[] defaultValue) {
        String deepest = getDeepestKey(key);
        JSONObject object;
        String[] result;
        try {
            object = getDeepestObject(jsonObject, key);
            JSONArray jsonArray = object.getJSONArray(deepest);
            if (jsonArray == null)
                return defaultValue;
            result = new String[jsonArray.length()];
            // Each element is cast to String, so one number or nested value throws
            // ClassCastException and the whole array falls back to defaultValue.
            for (int i = 0; i < result.length; ++i)
                result[i] = (String) jsonArray.get(i);
            return result;
        } catch (JSONException | ClassCastException e) {
            return defaultValue;
        }
    }

    private static String getDeepestKey(String key) {
        // A null key throws NullPointerException here, outside the getters' catch. A key made only
        // of dots splits into an empty array, so null is returned.
        String[] split = key.split("\\.");
        if (split.length > 0)
            return split[split.length - 1];
        else
            return null;
    }

    private static JSONObject getDeepestObject(JSONObject json, String key) throws JSONException {
        String[] split = key.split("\\.");
        JSONObject object = json;
        // The loop stops before the last segment: for "a.b.c" it enters a and then b. With a
        // single segment it returns json unchanged.
        for (int i = 0; i < split.length - 1; i++)
            object = object.getJSONObject(split[i]);
        return object;
    }
}
