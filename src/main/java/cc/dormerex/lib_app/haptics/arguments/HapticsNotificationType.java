/*
 * Gives each notification kind a pulse sequence as parallel timing and amplitude arrays for
 * waveform vibration, plus an off/on pattern for the older API.
 */
package cc.dormerex.lib_app.haptics.arguments;

import waveform.WaveformSpec;

/**
 * The page's notification kinds: two pulses for SUCCESS and ERROR, three for WARNING.
 */
public enum HapticsNotificationType implements HapticsVibrationType, WaveformSpec {
    /**
     * Pulses alternate with zero-amplitude gaps: SUCCESS waits 0, buzzes 35 at 250, pauses 65,
     * then buzzes 21 at 180.
     */
    SUCCESS(new long[]{0, 35, 65, 21}, new int[]{0, 250, 0, 180}, new long[]{0, 35, 65, 21}),
    WARNING(new long[]{0, 30, 40, 30, 50, 60}, new int[]{0, 255, 0, 255, 0, 255}, new long[]{0, 30, 40, 30, 50, 60}),
    /**
     * In each row the older pattern equals the timings, so it keeps the same rhythm without the
     * amplitudes.
     */
    ERROR(new long[]{0, 27, 45, 50}, new int[]{0, 120, 0, 250}, new long[]{0, 27, 45, 50});

    private final long[] timings;
    private final int[] amplitudes;
    private final long[] oldSDKPattern;

    HapticsNotificationType(long[] timings, int[] amplitudes, long[] oldSDKPattern) {
        this.timings = timings;
        this.amplitudes = amplitudes;
        this.oldSDKPattern = oldSDKPattern;
    }

    @Override
    public long[] getTimings() {
        return timings;
    }

    @Override
    public int[] getAmplitudes() {
        return amplitudes;
    }

    @Override
    public long[] getOldSDKPattern() {
        return oldSDKPattern;
    }

    @Override
    public long[] getPattern() {
        // getPattern returns the same array as getOldSDKPattern.
        return oldSDKPattern;
    }
}
