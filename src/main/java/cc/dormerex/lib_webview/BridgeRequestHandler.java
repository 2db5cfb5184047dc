package cc.dormerex.lib_webview;

public abstract class BridgeRequestHandler {
    public WebViewHost bridge;

    public BridgeRequestHandler(WebViewHost bridge) {
        this.bridge = bridge;
    }

    public abstract void handle(PluginCall pluginCall, ResultBuilder successResult, ResultBuilder errorResult);

    /**
     * Wraps the arguments in a PluginCall and hands it to the host, keyed by plugin id and method
     * name.
     */
    public void send(String callbackId, String pluginId, String methodName, JsonParams params) {
        PluginCall pluginCall = new PluginCall(this, pluginId, callbackId, methodName, params);
        this.bridge.dispatchCall(pluginId, methodName, pluginCall);
    }
}
