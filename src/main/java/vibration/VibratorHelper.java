/*
 * Provides one shared helper for vibration feedback. init must run first to obtain the system
 * Vibrator, because each vibrate method uses that field directly. From API level O onward the
 * effects go through VibrationEffect, and below it through the deprecated Vibrator calls.
 * vibrateIfEnabled plays the default waveform only after enable has been called.
 */
package vibration;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import waveform.DefaultWaveform;
import waveform.WaveformSpec;

public class VibratorHelper {
    public abstract static class Holder {
        /**
         * Created when Holder is first loaded, which happens on the first getInstance call.
         */
        public static final VibratorHelper INSTANCE = new VibratorHelper();

        public static VibratorHelper getInstance() {
            return INSTANCE;
        }
    }

    public static VibratorHelper getInstance() {
        return Holder.getInstance();
    }

    public boolean enabled = false;
    public Vibrator vibrator;

    public void init(Application application) {
        // Later calls keep the first Vibrator obtained.
        if (vibrator == null) {
            vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void vibrateWaveform(WaveformSpec waveform) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the waveform once without looping.
            vibrator.vibrate(VibrationEffect.createWaveform(waveform.getTimings(),
                    waveform.getAmplitudes(), -1));
        } else {
            vibratePattern(waveform.getPattern(), -1);
        }
    }

    public void vibrateIfEnabled() {
        if (enabled) {
            vibrateWaveform(new DefaultWaveform());
        }
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * The duration is in milliseconds and plays at the device's default amplitude.
     */
    public void vibrate(int duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrateLegacy(duration);
        }
    }

    @SuppressWarnings("deprecation")
    public final void vibrateLegacy(int duration) {
        vibrator.vibrate(duration);
    }

    @SuppressWarnings("deprecation")
    public final void vibratePattern(long[] pattern, int repeat) {
        vibrator.vibrate(pattern, repeat);
    }

}
