/*
 * Builds a plugin from its class. It picks the name pages call it by, indexes its annotated
 * methods by name for dispatch, and creates and loads the instance.
 */
package cc.dormerex.lib_webview;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * One registered plugin: its instance, the name pages call it by and its @PluginMethod methods.
 */
public class PluginEntry {
    public final String name;
    public final Plugin instance;
    public final Map<String, PluginMethodInfo> methods = new HashMap<>();

    /**
     * Creates the plugin with its no-argument constructor, hands it the host and loads it.
     */
    public PluginEntry(WebViewHost host, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        // The annotation's name wins unless it is missing or empty; otherwise the simple class
        // name is used.
        this.name = annotation == null || annotation.name().isEmpty() ? pluginClass.getSimpleName() : annotation.name();
        // getMethods covers public methods including inherited ones, so Plugin's addListener and
        // removeAllListeners are callable on every plugin; of overloads sharing a name, the last
        // one seen is kept.
        for (Method method : pluginClass.getMethods()) {
            PluginMethod decorator = method.getAnnotation(PluginMethod.class);
            if (decorator != null) {
                methods.put(method.getName(), new PluginMethodInfo(method, decorator));
            }
        }
        this.instance = pluginClass.getDeclaredConstructor().newInstance();
        // The host is set before load, so load can already use getActivity and getContext.
        this.instance.bridge = host;
        this.instance.load();
    }

    public String getName() {
        return name;
    }

    public Plugin getInstance() {
        return instance;
    }

    public PluginMethodInfo getMethod(String methodName) {
        return methods.get(methodName);
    }
}
