/*
 * Lists five connection kinds, each paired with a fixed integer code; fromCode turns a stored code
 * back into a constant, and getAll returns a new array of all five.
 */
package app.printer;

/**
 * 连接类型, 以及对应的 code
 */
public enum ConnectionType {

    /**
     * Bluetooth Lower Energy 低功耗蓝牙
     */
    LOWER_BLUETOOTH(0),

    /**
     * Bluetooth Classic 传统蓝牙
     */
    CLASSIC_BLUETOOTH(1),

    /**
     * Wifi
     */
    WIFI(2),

    /**
     * 商米
     */
    SUNMI(3),

    /**
     * USB
     */
    USB(4);

    public static ConnectionType[] getAll() {
        return new ConnectionType[]{LOWER_BLUETOOTH, CLASSIC_BLUETOOTH, WIFI, SUNMI, USB};
    }

    //region Code...............................................................................

    public final int code;

    ConnectionType(int code) {
        this.code = code;
    }

    /**
     * A null or unmatched code yields defaultValue; for example, code 2 returns WIFI, while code 9
     * returns the given default.
     */
    public static ConnectionType fromCode(Integer code, ConnectionType defaultValue) {
        if (code == null) {
            return defaultValue;
        }

        for (ConnectionType value : values()) {
            if (value.code == code) {
                return value;
            }
        }

        return defaultValue;
    }

    //endregion
}
