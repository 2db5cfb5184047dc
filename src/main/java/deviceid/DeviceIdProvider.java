package deviceid;

/**
 * The app's device id, read from the source App sets once the analytics SDK has started.
 */
public class DeviceIdProvider {
    public interface Source {
        String getId();
    }

    private static Source source;

    public static void setSource(Source idSource) {
        source = idSource;
    }

    public static String getDeviceId() {
        return source == null ? null : source.getId();
    }
}
