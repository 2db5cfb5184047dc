/*
 * A static holder: whoever sets the source decides the id, and getDeviceId turns a missing source
 * or a null id into an empty string.
 */
package deviceid;

/**
 * The device id the app reports, taken from the source App sets up (Umeng's UMID); empty before.
 */
public class DeviceIdProvider {
    public static Source source;

    public interface Source {
        String getId();
    }

    public static void setSource(Source source) {
        DeviceIdProvider.source = source;
    }

    public static String getDeviceId() {
        String id = source == null ? null : source.getId();
        return id == null ? "" : id;
    }
}
