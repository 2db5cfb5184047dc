/*
 * Exposes three capture operations to web code through a bridge plugin: two-sided card capture, a
 * single document photo and face liveness. load builds one helper for each from the bridge's
 * activity, so a plugin method called before load would find a null helper. Each plugin method
 * reads its options from the call and starts the matching helper. It then completes the call from
 * the helper's callback, either with a JSON object or with a fixed error message that does not
 * carry the helper's own error text.
 */
package cc.dormerex.lib_auth;

import cc.dormerex.lib_auth.card.CardCapture;
import cc.dormerex.lib_auth.face.FaceLiveness;
import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.normal.NormalCapture;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

/**
 * Auth 插件
 */
@Keep
@CapacitorPlugin(name = "Auth")
public class AuthCapPlugin extends Plugin {

    /**
     * Created once in load and reused for every call, so the permission state each helper keeps
     * carries over from one call to the next.
     */
    private NormalCapture mNormalCapture;

    private CardCapture mCardCapture;

    private FaceLiveness mFaceLiveliness;

    @Override
    public void load() {
        super.load();
        this.mNormalCapture = new NormalCapture(getBridge().getActivity());
        this.mCardCapture = new CardCapture(getBridge().getActivity());
        this.mFaceLiveliness = FaceLivenessHelper.getFaceLiveness(getBridge().getActivity());
    }

    @PluginMethod
    @Keep
    public void normalCapture(PluginCall call) {
        // Defaults to "shop_business_license" when the caller passes no type.
        String type = call.getString("type", "shop_business_license");
        mNormalCapture.start(type, new NormalCapture.ResultCallback() {
            @Override
            public void onSuccess(String value) {

                JsonParams ret = new JsonParams();
                ret.put("value", value);
                call.successWithData(ret);
            }

            @Override
            public void onFail(String err) {
                call.sendError("拍照失败");
            }
        });
    }


    @PluginMethod
    @Keep
    public void cardCapture(PluginCall call) {
        // Without a type, "EXTRA_TYPE_ID" is used, which selects the ID card layout in the capture
        // screen.
        String type = call.getString("type", "EXTRA_TYPE_ID");
        mCardCapture.start(type, new CardCapture.CardCaptureCallback() {
            @Override
            public void onSuccess(String front, String back) {
                // Either value may be null if the capture screen's result lacked that extra.
                JsonParams ret = new JsonParams();
                ret.put("front", front);
                ret.put("back", back);
                call.successWithData(ret);
            }

            @Override
            public void onFail(String err) {
                call.sendError("拍照失败");
            }
        });
    }

    @PluginMethod
    @Keep
    public void faceCapture(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null "encrypt" option as false instead of
        // failing on unboxing.
        boolean encrypt = Boolean.TRUE.equals(call.getBoolean("encrypt"));
        mFaceLiveliness.start(new FaceLiveness.FaceLivenessback() {
            @Override
            public void onSuccess(String value) {
                // Null becomes an empty string, so the result always carries a string under
                // "value".
                value = value == null? "" : value;
                JsonParams ret = new JsonParams();
                ret.put("value", value);
                call.successWithData(ret);
            }

            @Override
            public void onFail() {
                call.sendError("人脸识别失败");
            }
        }, encrypt);
    }

}
