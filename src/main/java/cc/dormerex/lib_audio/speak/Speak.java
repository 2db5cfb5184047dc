/*
 * Routes speech to one engine per SpeakType, kept in a map shared by all calls. The key-sound
 * engine is made with the router. TTS and Baidu engines are made on first use by getEngine and
 * reused afterwards, with one PermissionRequester tied to the activity. stopAll and destroyAll
 * reach only engines already made; destroyAll leaves them in the map, and each tries to rebuild
 * its client on its next speak.
 */
package cc.dormerex.lib_audio.speak;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;

import permission.PermissionRequester;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

public class Speak {
    public final ComponentActivity activity;
    public final PermissionRequester permissionHelper;
    public final HashMap<SpeakType, SpeechEngine> engines = new HashMap<>();
    public Speak(ComponentActivity activity) {
        this.activity=activity;
        this.permissionHelper = new PermissionRequester(this.activity);
        engines.put(SpeakType.NUMBER, new KeySoundEngine(activity));
    }

    /**
     * Looks only at engines already created and never creates one, so TTS or BAIDU report false
     * until first used.
     */
    public boolean isReady(SpeakType type) {
        SpeechEngine engine = engines.get(type);
        return engine!=null && engine.isReady();
    }

    public void destroyAll() {
        for (Map.Entry<SpeakType, SpeechEngine> e:engines.entrySet()) {
            e.getValue().destroy();
        }
    }

    @Keep
    public enum SpeakType {
        TTS(0), //系统语音播报
        NUMBER(1), //按键语音播报
        BAIDU(2); //百度语音播报
        final int value;
        SpeakType(int value) {
            this.value=value;
        }
        /**
         * Matches on the int code: fromValue(2, TTS) gives BAIDU, while 7 or null give the passed
         * default.
         */
        public static SpeakType fromValue(Integer typeValue, SpeakType defaultValue) {
            if (typeValue != null) {
                for (SpeakType type : SpeakType.values()) {
                    if (type.value == typeValue) {
                        return type;
                    }
                }
            }
            return defaultValue;
        }
    }

    /**
     * TTS and BAIDU receive the shared permissionHelper; NUMBER is normally already present from
     * the constructor.
     */
    public final SpeechEngine getEngine(SpeakType type) {
        if (engines.get(type)==null) {
            switch (type) {
                case TTS:
                    engines.put(SpeakType.TTS, new TtsEngine(activity, permissionHelper));
                    break;
                case NUMBER:
                    engines.put(SpeakType.NUMBER, new KeySoundEngine(activity));
                    break;
                case BAIDU:
                    engines.put(SpeakType.BAIDU, new BaiduSpeechEngine(activity, permissionHelper));
                    break;
            }
        }
        return engines.get(type);
    }

    /**
     * Defaults come from the chosen engine: a null speed becomes 5.0 for BAIDU and 1.0 for TTS,
     * and key sounds keep only the callback.
     */
    public SpeakParams buildParams(SpeakType type, Float speed, Float pitch, Float volume, String utteranceId, SpeakCallback callback) {
        SpeechEngine engine = getEngine(type);
        if (engine!=null) {
            return engine.createParams(speed, pitch, volume, utteranceId, callback);
        }
        return null;
    }

    public void speak(String text, SpeakType type) {
        speakWithParams(text, type, null);
    }

    public void speakWithParams(String text, SpeakType type, @Nullable SpeakParams params) {
        SpeechEngine engine = getEngine(type);
        if (engine!=null) {
            // Without params the engine builds its own defaults, and no callback is attached.
            if (params==null) {
                engine.speak(text);
            } else {
                engine.speakWithParams(text, params);
            }
        }
    }

    public void stopAll() {
        for (Map.Entry<SpeakType, SpeechEngine> e:engines.entrySet()) {
            e.getValue().stop();
        }
    }
}
