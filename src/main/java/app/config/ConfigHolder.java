/*
 * Keeps one shared string in a single instance, created when the nested holder class first loads
 * and returned by getInstance.
 */
package app.config;

public class ConfigHolder {
    public String value;

    public static ConfigHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static abstract class InstanceHolder {
        public static ConfigHolder INSTANCE = new ConfigHolder();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
