/*
 * Plays short prerecorded clips for digits and a few keypad words through a SoundPool instead of
 * synthesizing speech. The pool and its fourteen clips are loaded lazily, on construction or on
 * the first speak after Audio.init has supplied an Application. _speak maps the text to a clip
 * key, and playNumber plays that clip and remembers its stream so stop can halt it.
 */
package cc.dormerex.lib_audio.speak;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.R;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

public class SpeechNumber implements SpeechInstance {

    private SoundPool pool;
    private SparseIntArray soundIds;
    /**
     * Only the most recently started stream is kept, so stop halts that stream and not earlier
     * clips that are still playing.
     */
    private int streamID;

    public SpeechNumber(PermissionLauncher permissionLauncher) {
        initNumberSound();
    }

    @Override
    public SpeakOptions getSpeakOptions(Float rate, Float pitch, Float volume, String callbackID, SpeakResultCallback speakResultCallback) {
        // Ignores its arguments, and speak never reads the options; the fields come from whichever
        // SpeakOptions defaults were set last.
        return new SpeakOptions(null, null, null, null, null);
    }

    @Override
    public void speak(String text) {
        if (!initAndCheckAvailable()) {
            return;
        }
        _speak(text);
    }

    @Override
    public void speak(String text, SpeakOptions options) {
        speak(text);
    }

    @Override
    public void stop() {
        if (checkAvailable()) {
            pool.stop(streamID);
        }
    }

    @Override
    public void destroy() {
        if (checkAvailable()) {
            pool.stop(streamID);
            pool.release();
            pool = null;
        }
    }

    @Override
    public boolean checkAvailable() {
        return pool != null;
    }

    private boolean initAndCheckAvailable() {
        initNumberSound();
        return checkAvailable();
    }

    private void initNumberSound() {
        if (Audio.getApplication() == null || pool != null) {
            return;
        }
        // Up to 14 streams may overlap, one for each loaded clip.
        pool = new SoundPool.Builder().setMaxStreams(14).setAudioAttributes(
                new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).build();
        Application app = Audio.getApplication();
        soundIds = new SparseIntArray();
        // load returns a sample ID while decoding continues in the background, so a clip played
        // right after setup may not sound yet.
        soundIds.put(0, pool.load(app, R.raw.num0, 1));
        soundIds.put(1, pool.load(app, R.raw.num1, 1));
        soundIds.put(2, pool.load(app, R.raw.num2, 1));
        soundIds.put(3, pool.load(app, R.raw.num3, 1));
        soundIds.put(4, pool.load(app, R.raw.num4, 1));
        soundIds.put(5, pool.load(app, R.raw.num5, 1));
        soundIds.put(6, pool.load(app, R.raw.num6, 1));
        soundIds.put(7, pool.load(app, R.raw.num7, 1));
        soundIds.put(8, pool.load(app, R.raw.num8, 1));
        soundIds.put(9, pool.load(app, R.raw.num9, 1));
        soundIds.put(10, pool.load(app, R.raw.dot, 1));
        soundIds.put(11, pool.load(app, R.raw.del, 1));
        soundIds.put(12, pool.load(app, R.raw.beep1, 1));
        soundIds.put(13, pool.load(app, R.raw.clear, 1));
    }

    private void _speak(String text) {
        Integer resId = null;
        try {
            // Words map to keys 10 to 13, and any other text is parsed as a number: "7" plays key
            // 7, while "abc" or null throws, is caught, and leaves resId null so nothing plays.
            if ("点".equals(text) || ".".equals(text)) {
                resId = 10;
            } else if ("删除".equals(text) || "del".equals(text) || "delete".equals(text)) {
                resId = 11;
            } else if ("清空".equals(text) || "clear".equals(text) || "clr".equals(text)) {
                resId = 13;
            } else if ("beep".equals(text)) {
                resId = 12;
            } else{
                resId = Integer.valueOf(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resId == null) {
            return;
        }

        playNumber(resId);
    }

    private void playNumber(int n) {
        try {
            // soundIds.get returns 0 for a key that was never loaded, such as "42" or "-1", and
            // that 0 is passed to play; the call uses volume 1 on both channels, priority 0, no
            // loop and normal rate.
            streamID = pool.play(soundIds.get(n), 1, 1, 0, 0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
