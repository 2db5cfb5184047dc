/*
 * Identifies the kind of scale behind a reading, with each constant carrying an integer code.
 */
package scale;

public enum ScaleType {

    BLUETOOTH(0), ZQEB(1), UNKNOWN(-1),;

    public final int code;


    ScaleType(int code) {
        this.code = code;
    }


    /**
     * Scans the constants in order; a null or unmatched code yields defaultValue, e.g. fromCode(5,
     * BLUETOOTH) gives BLUETOOTH.
     */
    public static ScaleType fromCode(Integer code, ScaleType defaultValue) {
        if (code != null) {
            for (ScaleType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
        }
        return defaultValue;
    }
}
