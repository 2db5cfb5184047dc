/*
 * Describes a vibration as timing and amplitude arrays, plus a separate pattern for older SDKs.
 */
package cc.dormerex.lib_app.haptics.arguments;

public interface HapticsVibrationType {
    public long[] getTimings();
    public int[] getAmplitudes();
    public long[] getOldSDKPattern();
}
