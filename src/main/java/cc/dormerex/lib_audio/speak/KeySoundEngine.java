/*
 * Plays prerecorded clips for digit and arithmetic keys from one SoundPool. loadSounds builds the
 * pool and loads all 22 clips at once. The constructor and every speak call it, so a pool that
 * could not be built yet, or was released by destroy, is built on a later call. playKey turns the
 * key text into a slot in soundIds, and playSound plays that slot's clip at full volume.
 */
package cc.dormerex.lib_audio.speak;

import android.app.Activity;
import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.R;

/**
 * Plays prerecorded key sounds. The text chooses a clip; of the params only the callback is used.
 */
public class KeySoundEngine implements SpeechEngine {
    public Activity activity;
    public SoundPool soundPool;
    /**
     * Maps a key slot to the sample id that SoundPool.load returned: slots 0–9 are digits and
     * 10–21 are the named keys.
     */
    public SparseIntArray soundIds;
    /**
     * Id of the stream started last; each play overwrites it, so stop and destroy halt only that
     * stream.
     */
    public int streamId;

    public KeySoundEngine(Activity activity){
        this.activity=activity;
        loadSounds();
    }

    @Override
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String utteranceId, SpeakCallback callback) {
        // Speed, pitch, volume and id are dropped: a clip plays as recorded.
        return new SpeakParams(null, null, null, null, callback);
    }

    @Override
    public void speakWithParams(String text, SpeakParams params) {
        // A clip has no end to wait for: the call answers once it started, or with an error when
        // none could play (no consent yet, or a text that names no key).
        boolean played = ensureLoaded() && playKey(text);
        if (params.callback != null) {
            if (played) params.callback.onFinish(); else params.callback.onError();
        }
    }

    @Override
    public void speak(String text) {
        if (ensureLoaded()) {
            playKey(text);
        }
    }

    @Override
    public boolean isReady() {
        return soundPool!=null;
    }

    @Override
    public void destroy() {
        // Nulling the pool lets loadSounds build a new one and reload every clip on the next
        // speak.
        if (isReady()) {
            soundPool.stop(streamId);
            soundPool.release();
            soundPool = null;
        }
    }

    private boolean ensureLoaded() {
        loadSounds();
        return isReady();
    }

    // 将按键文本映射为 soundIds 中的音效序号
    public final boolean playKey(String key) {
        // Named keys in Chinese or English map to fixed slots: "删除", "del" and "delete" all give
        // 11. Any other text is read as a number, so "7" gives 7 and "20" gives 20. Text that is
        // not a number, or null, makes Integer.valueOf throw; the catch only prints it, playId
        // stays null and the method returns false, so speakWithParams answers with an error.
        Integer playId = null;
        try {
            if ("点".equals(key) || ".".equals(key)) {
                playId = 10;
            } else if ("删除".equals(key) || "del".equals(key) || "delete".equals(key)) {
                playId = 11;
            } else if ("清空".equals(key) || "clear".equals(key) || "clr".equals(key)) {
                playId = 13;
            } else if ("+".equals(key) || "plus".equals(key) || "加".equals(key)) {
                playId = 14;
            } else if ("-".equals(key) || "minus".equals(key) || "减".equals(key)) {
                playId = 15;
            } else if ("×".equals(key) || "*".equals(key) || "times".equals(key) || "乘".equals(key)) {
                playId = 16;
            } else if ("/".equals(key) || "divide".equals(key) || "除".equals(key)) {
                playId = 17;
            } else if ("parentheses".equals(key) || "brackets".equals(key) || "括号".equals(key)) {
                playId = 18;
            } else if ("confirm".equals(key) || "确认".equals(key)) {
                playId = 21;
            } else if ("beep".equals(key)) {
                playId = 12;
            } else {
                playId = Integer.valueOf(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playId==null) return false;
        playSound(playId); // 音效默认属于媒体音频流
        // True means only that playSound was called; playSound catches its own failures.
        return true;
    }

    /**
     * 预加载所有音效到内存
     */
    public final void loadSounds() {
        // Runs only when Audio.isAgreed() holds and no pool exists, so the per-speak call from
        // ensureLoaded costs nothing once the clips are loaded.
        if (Audio.isAgreed() && soundPool == null) {
            // 初始化 SoundPool
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(14) //最大同时播放数量
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
                    )
                    .build();
            Application app = activity.getApplication();
            // 预加载所有音效到内存
            soundIds = new SparseIntArray();
            // Slot numbers must match playKey: digits sit at their own value, and 10 dot, 11 del,
            // 12 beep, 13 clear through 18 parentheses and 21 confirm are its fixed numbers. Slots
            // 19 and 20 are reached only by number text.
            soundIds.put(0, soundPool.load(app, R.raw.num0, 1));
            soundIds.put(1, soundPool.load(app, R.raw.num1, 1));
            soundIds.put(2, soundPool.load(app, R.raw.num2, 1));
            soundIds.put(3, soundPool.load(app, R.raw.num3, 1));
            soundIds.put(4, soundPool.load(app, R.raw.num4, 1));
            soundIds.put(5, soundPool.load(app, R.raw.num5, 1));
            soundIds.put(6, soundPool.load(app, R.raw.num6, 1));
            soundIds.put(7, soundPool.load(app, R.raw.num7, 1));
            soundIds.put(8, soundPool.load(app, R.raw.num8, 1));
            soundIds.put(9, soundPool.load(app, R.raw.num9, 1));
            soundIds.put(10, soundPool.load(app, R.raw.dot, 1));
            soundIds.put(11, soundPool.load(app, R.raw.del, 1));
            soundIds.put(12, soundPool.load(app, R.raw.beep1, 1));
            soundIds.put(13, soundPool.load(app, R.raw.clear, 1));
            soundIds.put(14, soundPool.load(app, R.raw.plus, 1));
            soundIds.put(15, soundPool.load(app, R.raw.minus, 1));
            soundIds.put(16, soundPool.load(app, R.raw.times, 1));
            soundIds.put(17, soundPool.load(app, R.raw.divide, 1));
            soundIds.put(18, soundPool.load(app, R.raw.parentheses, 1));
            soundIds.put(19, soundPool.load(app, R.raw.prev, 1));
            soundIds.put(20, soundPool.load(app, R.raw.next, 1));
            soundIds.put(21, soundPool.load(app, R.raw.confirm, 1));
        }
    }

    /**
     * 播放音效
     * @param soundId 音效在 soundIds 中的序号
     */
    public final void playSound(int soundId) {
        try {
            // soundIds turns the slot into the sample id. play returns a stream id, or 0 when it
            // could not start, and that value becomes streamId.
            streamId = soundPool.play(
                    soundIds.get(soundId),
                    1.0f,  // 左声道音量
                    1.0f,  // 右声道音量
                    0,     // 优先级
                    0,     // 不循环
                    1.0f   // 正常速度
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if (isReady()) {
            soundPool.stop(streamId);
        }
    }
}
