/*
 * Copies resultStatus, result and memo out of a raw result map into fields when it is built, and
 * toJsonParams writes those three strings into new params on every call.
 */
package payresult;

import java.util.Map;

import cc.dormerex.lib_webview.JsonParams;

/**
 * The result map of PayTask.payV2: resultStatus ("9000" paid, "6001" cancelled ...), result and
 * memo, handed to the page as they came.
 */
public class PayResultParser {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResultParser(Map<String, String> rawResult) {
        // A null map leaves all three fields null, and toJsonParams still passes those three nulls
        // on under their keys.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public JsonParams toJsonParams() {
        return new JsonParams()
                .putString("resultStatus", resultStatus)
                .putString("result", result)
                .putString("memo", memo);
    }
}
