/*
 * Subclass of Audio that adds nothing; constructing it only passes the activity on to Audio.
 */
package privacy;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.Audio;

/**
 * The name App gives the audio facade: it is cc.dormerex.lib_audio.Audio (init, the Baidu options).
 */
public class PrivacyState extends Audio {
    public PrivacyState(AppCompatActivity activity) {
        super(activity);
    }
}
