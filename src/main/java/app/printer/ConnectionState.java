/*
 * Enumerates three connection states; getAll builds a new array of all three in declaration order
 * on each call.
 */
package app.printer;

public enum ConnectionState {

    /**
     * 已连接
     */
    CONNECTED,

    /**
     * 已断开
     */
    DISCONNECTED,

    /**
     * 未知
     */
    UNKNOWN;



    public static ConnectionState[] getAll() {
        return new ConnectionState[]{CONNECTED, DISCONNECTED, UNKNOWN};
    }
}
