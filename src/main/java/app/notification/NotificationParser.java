/*
 * Turns notification data that arrives as an Intent, a JSON object, a map or a raw string into one
 * JsonParams shape holding "title", "summary" and an "extra" object, or into null when nothing
 * usable is found. Intent input is tried in a fixed order: named payload extras, then ClipData
 * items, then all extras flattened. Every string payload goes through parseRawPayload, which
 * accepts a JSON object, a braced key=value list or a URL query string. A JSON object is first
 * searched for nested wrapper keys, and the search recurses into them. Without a wrapper, the
 * title and content aliases are read, and the extras come from a container key or, failing that,
 * from every non-reserved top-level key.
 */
package app.notification;

import android.content.ClipData;
import android.content.Intent;
import android.os.BaseBundle;

import cc.dormerex.lib_webview.JsonParams;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class NotificationParser {

    /**
     * Returns the first non-null result of the three strategies, so a payload found in a named
     * extra hides the ClipData and the flattened extras. A null intent, or no match at all, gives
     * null.
     */
    public static JsonParams parseIntent(Intent intent, String source) {
        if (intent == null) return null;
        JsonParams parsed = parseIntentFields(intent, source);
        if (parsed != null) {
            return parsed;
        }
        // ClipData items can carry nested intents, which recurse into parseIntent with a longer
        // source label such as "<source>.clipData.0.intent".
        parsed = parseClipData(intent.getClipData(), source + ".clipData");
        if (parsed != null) {
            return parsed;
        }
        // This is the last resort: every extra becomes a string field of the extra map, with no
        // title or summary.
        parsed = parseIntentExtras(intent);
        if (parsed != null) {
            return parsed;
        }
        return null;
    }

    /**
     * Each value is stringified with String.valueOf, so a null extra becomes the text "null". No
     * extras gives null, and an empty bundle also gives null because buildNotification rejects an
     * all-empty result.
     */
    public static JsonParams parseIntentExtras(Intent intent) {
        if (intent.getExtras() == null) return null;
        BaseBundle extras = intent.getExtras();
        JsonParams extrasJson = new JsonParams();
        for (String key : extras.keySet()) {
            extrasJson.putString(key, String.valueOf(extras.get(key)));
        }
        return buildNotification(null, null, extrasJson);
    }

    /**
     * Copies only the top level: nested objects and arrays are put as they are, and
     * JSONObject.NULL becomes a Java null.
     */
    public static JsonParams jsonToBundle(JSONObject jsonObject) {
        JsonParams bundle = new JsonParams();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            if (value == JSONObject.NULL) value = null;
            bundle.put(key, value);
        }
        return bundle;
    }

    /**
     * Expects String keys and values, because the casts throw ClassCastException for anything
     * else. A null map yields an empty object, not null.
     */
    public static JsonParams mapToBundle(Map jsonMap) {
        JsonParams bundle = new JsonParams();
        if (jsonMap == null) {
            return bundle;
        }
        for (Object o : jsonMap.entrySet()) {
            Map.Entry it = (Map.Entry) o;
            if(it.getKey() == null) continue; // 跳过 key 为 null 的情况
            bundle.putString(((String) it.getKey()), (String) it.getValue());
        }
        return bundle;
    }


    public static JsonParams buildFromMap(String title, String content, Map extras) {
        return buildNotification(title, content, mapToBundle(extras));
    }

    /**
     * parseRawExtra never returns null, so the extras are empty only when rawExtra is null or
     * blank. If title and content are also empty, the result is null.
     */
    public static JsonParams buildFromRawExtra(String title, String content, String rawExtra) {
        return buildNotification(title, content, parseRawExtra(rawExtra, "rawExtra"));
    }

    /**
     * Wrapper keys take priority: when parseJsonBody finds a nested payload, the top-level title
     * and content are ignored. Example: {"title":"Hi","orderId":5} has no wrapper, so it becomes
     * title "Hi", summary null and extra {"orderId":5}, taken from the non-reserved keys.
     */
    public static JsonParams parseJsonNotification(JSONObject jsonObject, String source) {
        JsonParams parsed = parseJsonBody(jsonObject, source);
        if (parsed != null) {
            return parsed;
        }

        // optString with a null fallback returns null for a missing key and the string form for a
        // non-string value. firstNonEmpty then skips null, empty and "null".
        String title = firstNonEmpty(jsonObject.optString("title", null), jsonObject.optString("android.title", null));
        String content = firstNonEmpty(jsonObject.optString("summary", null), jsonObject.optString("content", null), jsonObject.optString("text", null), jsonObject.optString("android.text", null));
        JsonParams extras = parseExtrasObject(jsonObject);
        // An empty container object counts as absent, so a message with "extra":{} still gets its
        // custom top-level keys.
        if (extras == null || extras.length() == 0) {
            extras = extractCustomExtras(jsonObject);
        }
        return buildNotification(title, content, extras);
    }

    public static JsonParams buildNotification(String title, String content, JsonParams extras) {
        // Null is returned only when title and content are empty by isEmpty and the extras are
        // null or empty. Otherwise a missing extras map is replaced by an empty object, so "extra"
        // is present in every non-null result.
        if (isEmpty(title) && isEmpty(content) && (extras == null || extras.length() == 0)) {
            return null;
        }

        JsonParams result = new JsonParams();
        result.putString("title", title);
        result.putString("summary", content);
        result.put("extra", extras != null ? extras : new JsonParams());
        return result;
    }

    /**
     * Copies every key that isReservedKey does not claim, so fields already used as title, content
     * or containers are not repeated in the extras.
     */
    public static JsonParams extractCustomExtras(JSONObject jsonObject) {
        JsonParams extras = new JsonParams();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (isReservedKey(key)) continue;
            Object value = jsonObject.opt(key);
            if (value == JSONObject.NULL) value = null;
            extras.put(key, value);
        }
        return extras;
    }

    public static boolean isReservedKey(String key) {
        return "title".equals(key)
                || "android.title".equals(key)
                || "summary".equals(key)
                || "content".equals(key)
                || "text".equals(key)
                || "android.text".equals(key)
                || "body".equals(key)
                || "".equals(key)
                || "extra".equals(key)
                || "extraMap".equals(key)
                || "extras".equals(key)
                || "payload".equals(key)
                || "message".equals(key)
                || "type".equals(key);
    }

    /**
     * Tries the candidate keys in this order and returns the first one that parses. A missing key
     * is stringified to "null", which parseRawPayload rejects through isEmpty, so absent keys are
     * skipped without a separate check.
     */
    public static JsonParams parseIntentFields(Intent intent, String source) {
        if (intent.getExtras() == null) return null;
        BaseBundle extras = intent.getExtras();

        for (String key : new String[]{"body", "extras", "", "extra", "data", "payload", "message", "content"}) {

            Object value = extras.get(key);
            JsonParams result = parseRawPayload(String.valueOf(value), source + "." + key);
            if (result != null) {
                return result;
            }

        }

        return null;
    }

    /**
     * Items are scanned in index order. Within an item, the nested intent, plain text, HTML text
     * and URI string are tried in turn, and the first parse that succeeds ends the whole scan.
     * Null items are skipped.
     */
    public static JsonParams parseClipData(ClipData clipData, String source) {
        if (clipData == null) return null;

        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item == null) continue;

            JsonParams result = item.getIntent() != null ? parseIntent(item.getIntent(), source + "." + i + ".intent") : null;
            if (result != null) {
                return result;
            }

            result = parseRawPayload(item.getText() == null ? null : item.getText().toString(), source + "." + i + ".text");
            if (result != null) {
                return result;
            }

            result = parseRawPayload(item.getHtmlText(), source + "." + i + ".htmlText");
            if (result != null) {
                return result;
            }

            result = parseRawPayload(item.getUri() == null ? null : item.getUri().toString(), source + "." + i + ".uri");
            if (result != null) {
                return result;
            }

        }
        return null;
    }

    public static JsonParams parseJsonBody(JSONObject jsonObject, String source) {
        boolean hasSubstantialTop = !isEmpty(jsonObject.optString("title", null))
                || !isEmpty(jsonObject.optString("summary", null))
                || !isEmpty(jsonObject.optString("content", null))
                || !isEmpty(jsonObject.optString("text", null));

        // When the top level already has a title, summary, content or text, "extras" is left out
        // of the wrapper keys. It is then read later by parseExtrasObject as the extras map, not
        // as a nested message.
        String[] keys = hasSubstantialTop
                ? new String[]{"body", "payload", "message"}
                : new String[]{"body", "extras", "payload", "message"};

        for (String key : keys) {
            Object value = jsonObject.opt(key);

            if (value == null || value == JSONObject.NULL) continue;
            // A nested object ends the search: its own parse result is returned even when that
            // result is null, and later keys are not tried.
            if (value instanceof JSONObject) {
                return parseJsonNotification((JSONObject) value, source + "" + key);
            }
            // Scalar values, including strings that hold JSON, go through parseRawPayload; if that
            // fails, the next key is tried.
            JsonParams result = parseRawPayload(String.valueOf(value), source + "." + key);
            if (result != null) {
                return result;
            }

        }
        return null;
    }

    /**
     * Returns the first container that yields a non-empty map, or null when none does. Object
     * values are copied as they are, even when empty; other values are stringified and parsed as
     * raw extras.
     */
    public static JsonParams parseExtrasObject(JSONObject jsonObject) {
        for (String key : new String[]{"", "extra", "extraMap", "extras"}) {

            Object value = jsonObject.opt(key);

            if (value == null || value == JSONObject.NULL) continue;
            if (value instanceof JSONObject) {
                return jsonToBundle((JSONObject) value);
            }

            // parseRawExtra falls back to a "raw" entry for any non-blank text, so only blank
            // strings or the text "null" move on to the next key.
            JsonParams result = parseRawExtra(String.valueOf(value), key);
            if (result.length() > 0) {
                return result;
            }

        }

        return null;
    }

    /**
     * Never returns null. The formats are tried in order: JSON object, braced key=value list,
     * query string, then {"raw": value}. Example: "a=1&b=2" gives {"a":"1","b":"2"} and "hello"
     * gives {"raw":"hello"}, while null, blank or "null" gives an empty object.
     */
    public static JsonParams parseRawExtra(String raw, String source) {
        JsonParams result = new JsonParams();
        if (raw == null) return result;

        String value = raw.trim();
        if (isEmpty(value)) return result;

        try {
            // Text that starts with a brace but is not valid JSON throws here, and it falls
            // through to the other formats.
            if (value.startsWith("{")) {
                return jsonToBundle(new JSONObject(value));
            }
        } catch (Throwable ignored) {
        }

        JsonParams bracedPairs = parseBracedPairs(value);
        if (bracedPairs.length() > 0) {
            return bracedPairs;
        }

        JsonParams query = parseQueryString(value);
        if (query.length() > 0) {
            return query;
        }

        result.putString("raw", value);
        return result;
    }

    /**
     * Tries the formats in the same order as parseRawExtra, but a match becomes a notification
     * with only extras set. Unrecognised text gives null instead of a raw entry, so callers move
     * on to their next source.
     */
    public static JsonParams parseRawPayload(String raw, String source) {
        if (raw == null) return null;

        String value = raw.trim();
        if (isEmpty(value)) return null;

        try {
            if (value.startsWith("{")) {
                return parseJsonNotification(new JSONObject(value), source);
            }
        } catch (Throwable ignored) {
        }

        JsonParams bracedPairs = parseBracedPairs(value);
        if (bracedPairs.length() > 0) {
            return buildNotification(null, null, bracedPairs);
        }

        JsonParams query = parseQueryString(value);
        if (query.length() > 0) {
            return buildNotification(null, null, query);
        }

        return null;
    }

    /**
     * Only text that is wrapped in braces and contains '=' is considered; anything else, and empty
     * braces, give an empty object.
     */
    public static JsonParams parseBracedPairs(String raw) {
        JsonParams result = new JsonParams();
        String value = raw.trim();
        if (!value.startsWith("{") || !value.endsWith("}") || !value.contains("=")) {
            return result;
        }

        value = value.substring(1, value.length() - 1).trim();
        if (value.length() == 0) return result;

        String[] parts = value.split("");
        for (String part : parts) {
            int idx = part.indexOf('=');
            if (idx <= 0) continue;
            String key = part.substring(0, idx).trim();
            String pairValue = part.substring(idx + 1).trim();
            if (key.length() == 0) continue;
            result.putString(key, pairValue);
        }
        return result;
    }

    /**
     * Needs at least one '=' after an optional leading '?'. Example: "?a=1&b&c=%20" gives a "1", b
     * "" and c " ". Keys and values are URL-decoded, so '+' also becomes a space.
     */
    public static JsonParams parseQueryString(String raw) {
        JsonParams result = new JsonParams();
        String value = raw.startsWith("?") ? raw.substring(1) : raw;
        if (!value.contains("=")) return result;

        // A value starting with link_url= is taken whole, so an '&' or '=' inside the link is not
        // split: "link_url=x&y=1" gives link_url "x&y=1".
        if (value.startsWith("link_url=")) {
            result.putString("link_url", decodeUrl(value.substring("link_url=".length())));
            return result;
        }

        String[] parts = value.split("&");
        for (String part : parts) {
            if (part.length() == 0) continue;
            int idx = part.indexOf('=');
            String key = idx >= 0 ? part.substring(0, idx) : part;
            String pairValue = idx >= 0 ? part.substring(idx + 1) : "";
            result.putString(decodeUrl(key), decodeUrl(pairValue));
        }
        return result;
    }

    /**
     * URLDecoder throws on a malformed escape such as a lone '%'; the input is then returned
     * unchanged.
     */
    public static String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Throwable ignored) {
            return value;
        }
    }

    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The literal "null" counts as empty because String.valueOf turns a null value into that text
     * before it is parsed here.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0 || "null".equals(value);
    }
}
