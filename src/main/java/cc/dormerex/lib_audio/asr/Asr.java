/*
 * Keeps one speech recognition engine per AsrType, creating it on the first getEngine call and
 * caching it in engines. Before the first recognition, startWithPermission asks for RECORD_AUDIO
 * through PermissionRequester. Once that is granted, authorized stays true, so later starts go
 * straight to the engine. Stop, cancel and hotword updates are all routed through getEngine, and
 * destroyAll tears down every cached engine.
 */
package cc.dormerex.lib_audio.asr;

import android.Manifest;

import androidx.activity.ComponentActivity;

import permission.PermissionRequester;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

public class Asr {
    public final PermissionRequester permissions;
    /**
     * Filled only by getEngine. Entries are never removed, including after destroyAll.
     */
    public final HashMap<AsrType, SpeechRecognizer> engines = new HashMap<>();
    public ComponentActivity activity = null;
    /**
     * Set only in the permission success callback and never cleared, so the permission is
     * requested at most until the first grant.
     */
    public boolean authorized = false;

    @Keep
    public static enum AsrType {
        _IFLY(0),
        BAIDU(1);

        final int value;

        AsrType(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to its constant, for example 1 gives BAIDU. A null or an
         * unmatched value such as 5 yields defaultValue.
         */
        public static AsrType fromValue(Integer value, AsrType defaultValue) {
            if (value == null) return defaultValue;
            for (AsrType type : values()) {
                // The Integer is unboxed here, which is safe because null was handled above.
                if (type.value == value) return type;
            }
            return defaultValue;
        }
    }

    public Asr(ComponentActivity activity) {
        this.activity = activity;
        permissions = new PermissionRequester(activity);
    }

    /**
     * Only BAIDU causes an engine to be built. For any other type, the method returns whatever the
     * map already holds for it, which may be null.
     */
    public final SpeechRecognizer getEngine(AsrType type) {
        SpeechRecognizer speechRecognizer = engines.get(type);
        if (speechRecognizer == null) {
            if (type == AsrType.BAIDU) {
                engines.put(type, new BaiduAsrEngine(activity));
            }
        }
        return engines.get(type);
    }

    public void start(AsrType type, SpeechRecognizer.RecognizeListener listener) {
        // The null config is passed through, and BaiduAsrEngine then falls back to its own default
        // parameters.
        this.startWithPermission(type, listener, null);
    }

    public void startWithPermission(AsrType type, SpeechRecognizer.RecognizeListener listener, RecognizeConfig params) {
        if (authorized) {
            startRecognition(type, listener, params);
        } else {
            // The callback runs asynchronously after the user answers, so recognition starts only
            // then.
            permissions.withTitle("录音", "语音识别").request(Manifest.permission.RECORD_AUDIO, new PermissionRequester.PermissionCallback() {
                @Override
                public void onSuccess() {
                    // 标记已授权
                    authorized = true;
                    // 授权后调用
                    startRecognition(type, listener, params);
                }

                @Override
                public boolean onFail() {
                    // The denial reaches the caller's listener as an error, not as a silent no-op.
                    listener.onError(new Exception("no permission"));
                    return false;
                }
            });
        }
    }

    public final void startRecognition(AsrType type, SpeechRecognizer.RecognizeListener listener, RecognizeConfig params) {
        getEngine(type).start(listener, params);
    }

    public void stopRecognition(AsrType type) {
        getEngine(type).stop();
    }

    public void cancelRecognition(AsrType type) {
        getEngine(type).cancel();
    }

    /**
     * Engines stay in the map after being destroyed, so getEngine returns the same instance later.
     * For BaiduAsrEngine, the next start rebuilds the SDK engine because destroy cleared it.
     */
    public void destroyAll() {
        for (Map.Entry<AsrType, SpeechRecognizer> entry : engines.entrySet()) {
            entry.getValue().destroy();
        }
    }

    /**
     * The three arguments go unchanged to the engine's configure.
     */
    public void updateHotwords(AsrType type, String file, String word, SpeechRecognizer.RecognizeOptions params) {
        getEngine(type).configure(file, word, params);
    }
}
