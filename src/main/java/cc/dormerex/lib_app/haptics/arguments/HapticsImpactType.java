/*
 * Gives each impact style one pulse as parallel timing and amplitude arrays for waveform
 * vibration, plus an off/on pattern for the older API.
 */
package cc.dormerex.lib_app.haptics.arguments;

import waveform.WaveformSpec;

/**
 * The page's impact styles: one pulse, stronger and longer from LIGHT to HEAVY.
 */
public enum HapticsImpactType implements HapticsVibrationType, WaveformSpec {
    LIGHT(new long[]{0, 50}, new int[]{0, 110}, new long[]{0, 20}),
    MEDIUM(new long[]{0, 43}, new int[]{0, 180}, new long[]{0, 43}),
    /**
     * Each row's first entry is a zero delay at amplitude zero and its second the pulse: HEAVY
     * buzzes 60 at amplitude 255.
     */
    HEAVY(new long[]{0, 60}, new int[]{0, 255}, new long[]{0, 61});

    private final long[] timings;
    private final int[] amplitudes;
    private final long[] oldSDKPattern;

    HapticsImpactType(long[] timings, int[] amplitudes, long[] oldSDKPattern) {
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
