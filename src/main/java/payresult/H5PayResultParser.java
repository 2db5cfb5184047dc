/*
 * Turns the SDK's H5 pay result into JsonParams holding resultCode and returnUrl; a null model
 * yields params with neither key.
 */
package payresult;

import com.alipay.sdk.util.H5PayResultModel;

import cc.dormerex.lib_webview.JsonParams;

/**
 * The outcome of an intercepted cashier URL: resultCode and the returnUrl to load next. Null (the
 * URL was not a cashier's) gives an empty object.
 */
public class H5PayResultParser {
    private final H5PayResultModel model;

    public H5PayResultParser(H5PayResultModel model) {
        this.model = model;
    }

    public JsonParams toJsonParams() {
        JsonParams params = new JsonParams();
        // Both keys are written together, so the page sees either both or neither.
        if (model != null) {
            params.putString("resultCode", model.getResultCode()).putString("returnUrl", model.getReturnUrl());
        }
        return params;
    }
}
