/*
 * Keeps the three raw fields of the result map and picks three values out of its result string.
 * Each field stays null when its source is missing, and toJsonParams reports all six.
 */
package payresult;

import java.util.Map;

import cc.dormerex.lib_webview.JsonParams;

/**
 * The result map of AuthTask.authV2. Its result is a query string such as
 * success="true"&auth_code="xx"&result_code="200"&alipay_open_id="yy"; with removeBrackets the
 * quotes around each value are dropped.
 */
public class AuthResultParser {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;
    private String alipayOpenId;

    public AuthResultParser(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        // Without a result string, only resultStatus and memo are filled.
        if (result == null) {
            return;
        }
        // Pairs without '=' are skipped. The value runs from the first '=', so it may hold further
        // '=' signs, and a repeated key keeps its last value. Keys other than the three below,
        // such as success, are ignored.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = getValue(pair.substring(eq + 1), removeBrackets);
            switch (pair.substring(0, eq)) {
                case "alipay_open_id":
                    alipayOpenId = value;
                    break;
                case "auth_code":
                    authCode = value;
                    break;
                case "result_code":
                    resultCode = value;
                    break;
                default:
                    break;
            }
        }
    }

    private static String getValue(String value, boolean removeBrackets) {
        // E.g. a value of xx wrapped in quotes becomes xx with removeBrackets. The length check
        // keeps a lone quote from counting as both the opening and the closing one.
        if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public JsonParams toJsonParams() {
        return new JsonParams()
                .putString("resultStatus", resultStatus)
                .putString("result", result)
                .putString("memo", memo)
                .putString("resultCode", resultCode)
                .putString("authCode", authCode)
                .putString("alipayOpenId", alipayOpenId);
    }
}
