/*
 * Static helpers that turn possibly null or malformed text into single-line, length-capped
 * strings, mostly returning "" instead of throwing. allowsWhen is a standalone boolean rule.
 */
package cc.dormerex.lib_webview;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class StringUtils {


    /**
     * True only when newPriority holds and at least one other flag is set. For example, (true,
     * false, true) gives true and (false, true, true) gives false.
     */
    public static boolean allowsWhen(boolean newPriority, boolean reportOnlyExists, boolean allowSamePriority) {
        return newPriority && (reportOnlyExists || allowSamePriority);
    }

    public static String getJsonValue(String jsonText, String key) {
        try {
            if (jsonText == null || jsonText.isEmpty() || key == null || key.isEmpty()) {
                return "";
            }
            JSONObject json = new JSONObject(jsonText);
            // A missing key or a JSON null gives "". Any other value is stringified and truncated
            // to 500 characters, so a nested object comes back as its JSON text. Text that fails
            // to parse falls to the catch and also gives "".
            return json.has(key) && !json.isNull(key)
                    ? truncateForLog(String.valueOf(json.opt(key)))
                    : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String unwrapJsonString(String raw) {
        try {
            String text = nullToEmpty(raw);
            if (text.isEmpty() || "null".equals(text) || "undefined".equals(text)) {
                return "";
            }
            // nextValue parses a single JSON value, so "\"hi\"" becomes hi and 42 becomes "42".
            Object value = new JSONTokener(text).nextValue();
            if (value == null) {
                return "";
            }
            return value instanceof String ? (String) value : String.valueOf(value);
        } catch (Throwable ignored) {
            // On a parse error the input is returned unchanged, with null turned into "".
            return nullToEmpty(raw);
        }
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String truncateForLog(String value) {
        try {
            // Line breaks become spaces so the value stays on one log line, and anything past 500
            // characters is cut.
            String safe = nullToEmpty(value).replace('\n', ' ').replace('\r', ' ');
            return safe.length() > 500 ? safe.substring(0, 500) : safe;
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String truncateLong(String value) {
        try {
            String safe = nullToEmpty(value).replace('\n', ' ').replace('\r', ' ');
            // Same as truncateForLog, but the cap is 1200 characters.
            return safe.length() > 1200 ? safe.substring(0, 1200) : safe;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
