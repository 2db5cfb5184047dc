/*
 * Holds the WebView host settings, built through the nested Builder: base URL with its host and
 * scheme, custom scheme, asset locations, path list, enabled and debuggable flags, and per-plugin
 * JSON settings. Builder setters record values, and build() fills in debuggable from the app's
 * flags when it was never set. The WebViewConfig constructor then copies each field out through
 * the Builder's static accessors. getPluginConfig returns the JsonHolder stored for a plugin name,
 * or an empty one.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewConfig {
    public String[] paths;
    public String host = "localhost";
    public String scheme = "https";
    public String baseUrl = "http://localhost";
    public String assetPath;
    public String assetRoot;
    public String customScheme = "custom";
    public boolean debuggable = false;
    public boolean enabled = true;
    /**
     * Set from the Builder's own map, not a copy, so later changes to that map show up here.
     */
    public Map pluginConfigs = null;
    /**
     * Not filled by the Builder, so it starts and stays an empty JSONObject unless changed
     * directly.
     */
    public JSONObject extras = new JSONObject();

    /**
     * Expects a builder that went through build(); a null debuggable would fail when unboxed into
     * the boolean field.
     */
    public WebViewConfig(Builder config) {
        this.host = Builder.hostOf(config);
        this.scheme = Builder.schemeOf(config);
        this.baseUrl = Builder.baseUrlOf(config);
        this.customScheme = Builder.customSchemeOf(config);
        this.paths = Builder.pathsOf(config);
        this.assetPath = Builder.assetPathOf(config);
        this.assetRoot = Builder.assetRootOf(config);
        this.debuggable = Builder.debuggableOf(config);
        this.enabled = Builder.enabledOf(config);
        this.pluginConfigs = Builder.pluginConfigsOf(config);
    }
    public String[] getPaths() {
        return this.paths;
    }

    public String getAssetRoot() {
        return this.assetRoot;
    }

    public String getHost() {
        return host;
    }

    public String getCustomScheme() {
        return customScheme;
    }

    public String getAssetPath() {
        return assetPath;
    }

    /**
     * Values are cast to JsonHolder. An unknown plugin gets a new empty holder on each call, and
     * that holder is not stored in the map.
     */
    public JsonHolder getPluginConfig(String plugin) {
        JsonHolder config = (JsonHolder) pluginConfigs.get(plugin);
        if(config == null) {
            config = new JsonHolder(new JSONObject());
        }
        return config;
    }

    public String getScheme() {
        return scheme;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDebuggable()
    {
        return debuggable;
    }
    public static class Builder {
        public String[] paths;
        public String assetRoot;
        public String host = "localhost";
        public String scheme = "https";
        public String baseUrl = "http://localhost";
        public String assetPath;
        public String customScheme = "custom";
        /**
         * Null means not set; build() then derives the value.
         */
        public Boolean debuggable = null;
        public boolean enabled = true;
        public Context context;
        public Map pluginConfigs = new HashMap();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPaths(String[] paths) {
            this.paths = paths;
            return this;
        }

        public Builder setAssetRoot(String assetRoot) {
            this.assetRoot = assetRoot;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setCustomScheme(String scheme) {
            this.customScheme = scheme;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            Uri base = Uri.parse(baseUrl);
            this.baseUrl = baseUrl;
            this.host = base.getHost();
            this.scheme = base.getScheme();
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /**
         * The static accessors below are what the WebViewConfig constructor reads from.
         */
        public static String[] pathsOf(Builder config) {
            return config.paths;
        }
        public static String assetRootOf(Builder config) {
            return config.assetRoot;
        }
        public static String hostOf(Builder config) {
            return config.host;
        }
        public static boolean enabledOf(Builder config) {
            return config.enabled;
        }
        public static String customSchemeOf(Builder config) {
            return config.customScheme;
        }
        public static String assetPathOf(Builder config) {
            return config.assetPath;
        }
        public static Map pluginConfigsOf(Builder config) {
            return config.pluginConfigs;
        }
        public static String schemeOf(Builder config) {
            return config.scheme;
        }
        public static String baseUrlOf(Builder config) {
            return config.baseUrl;
        }
        public static Boolean debuggableOf(Builder config) {
            return config.debuggable;
        }

        /**
         * Derives debuggable from the application's flags masked with 2, but only when
         * setDebuggable was never called. It stores the result on the builder, so later builds
         * reuse it.
         */
        public WebViewConfig build() {
            if(this.debuggable == null) {
                this.debuggable = (this.context.getApplicationInfo().flags & 2) != 0;
            }
            return new WebViewConfig(this);
        }
    }
}
