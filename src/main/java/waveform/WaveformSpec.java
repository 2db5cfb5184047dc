/*
 * Declares the three arrays an implementation returns; nothing here checks them or ties their
 * lengths together.
 */
package waveform;

/**
 * A vibration as VibratorHelper plays it: timings with their amplitudes from API 26, the flat
 * off/on pattern before that.
 */
public interface WaveformSpec {
    long[] getTimings();

    int[] getAmplitudes();

    long[] getPattern();
}
