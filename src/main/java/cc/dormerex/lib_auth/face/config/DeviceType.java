/*
 * Device kinds for face auth; Mobile is the only value defined.
 */
package cc.dormerex.lib_auth.face.config;

/**
 * 设备类型
 */
public enum DeviceType {
    Mobile
}
