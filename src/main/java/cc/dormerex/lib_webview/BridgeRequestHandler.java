package cc.dormerex.lib_webview;

public abstract class BridgeRequestHandler {
    public WebViewHost bridge;

    public BridgeRequestHandler(WebViewHost bridge) {
        this.bridge = bridge;
    }

    public abstract void handle(PluginCall pluginCall, ResultBuilder resultBuilder, ResultBuilder resultBuilder2);

    /**
     * Wraps the arguments in a PluginCall and hands it to the host, keyed by service name and data
     * file name.
     */
    public void send(String action, String serviceName, String dataFileName, JsonParams params) {
        PluginCall pluginCall = new PluginCall(this, serviceName, action, dataFileName, params);
        this.bridge.dispatchCall(serviceName, dataFileName, pluginCall);
    }
}
