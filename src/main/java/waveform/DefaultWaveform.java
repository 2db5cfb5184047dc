/*
 * Supplies one vibration for WaveformSpec: no delay, then 20 ms on, at the default amplitude from
 * API 26 and as the flat pattern before that.
 */
package waveform;

import android.os.VibrationEffect;

/**
 * One short buzz at the device's default strength, as long as the page's shake (20 ms).
 */
public class DefaultWaveform implements WaveformSpec {

    @Override
    public long[] getTimings() {
        return new long[]{0, 20};
    }

    @Override
    public int[] getAmplitudes() {
        return new int[]{0, VibrationEffect.DEFAULT_AMPLITUDE};
    }

    @Override
    public long[] getPattern() {
        return new long[]{0, 20};
    }
}
