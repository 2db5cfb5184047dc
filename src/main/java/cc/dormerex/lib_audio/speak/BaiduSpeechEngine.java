/*
 * Speaks text through the Baidu online synthesizer. The constructor tries to create the client at
 * once, and every doSpeak retries through ensureReady, so a client that could not be made yet, or
 * was released by destroy or a failed initTts, is built on a later call. Until a permission
 * request succeeds, each speakWithParams first asks for network and audio permissions through the
 * shared requester; later calls skip it. Each utterance stops the one before, installs a listener
 * bound to its own params, and answers through that callback when speech finishes or fails.
 */
package cc.dormerex.lib_audio.speak;

import android.Manifest;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import permission.PermissionRequester;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import io.sentry.android.core.SentryLogcatAdapter;

import cc.dormerex.lib_audio.Audio;

public class BaiduSpeechEngine implements SpeechEngine {
    public final ComponentActivity activity;
    public final PermissionRequester permissionHelper;
    public SpeechSynthesizer synthesizer;
    public final float speed = 5.0f;
    public final float pitch = 5.0f;
    public final float volume = 5.0f;
    public boolean initialized = false;

    public BaiduSpeechEngine(ComponentActivity activity, PermissionRequester permissionHelper) {
        this.activity = activity;
        this.permissionHelper = permissionHelper;
        initSdk();
    }

    @Override
    public void speakWithParams(String text, SpeakParams params) {
        // initialized records only that the permission request succeeded once; whether a client
        // exists is checked later by ensureReady inside doSpeak.
        if (initialized) {
            doSpeak(text, params);
        } else {
            permissionHelper.withReason("网络", "百度语音合成")
                    .request(new String[]{ Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_WIFI_STATE }, new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            initialized = true;
                            doSpeak(text, params);
                        }
                        @Override
                        public boolean onFail() {
                            // A refused request reports an error to this call's callback, and
                            // nothing is spoken.
                            if (params.callback != null) params.callback.onError();
                            return false;
                        }
                    });
        }
    }
    
    @Override
    public void speak(String text) {
        speakWithParams(text, createParams(null, null, null, null, null));
    }

    @Override
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String utteranceId, SpeakCallback callback) {
        // Resets the shared SpeakParams defaults before building, so a null speed, pitch or volume
        // becomes 5.0 and the default utterance id is redrawn from the clock. This also replaces
        // any defaults another engine set.
        SpeakParams.setDefaults(5.0f, 5.0f, 5.0f);
        return new SpeakParams(speed, pitch, volume, utteranceId, callback);
    }

    @Override
    public boolean isReady() {
        // A client counts as ready as soon as it exists, because initSdk drops it again when
        // initTts fails.
        return this.synthesizer!=null;
    }

    @Override
    public void destroy() {
        // Stopping, detaching the listener, releasing and nulling leave isReady false, so the next
        // speak goes through initSdk and builds a new client.
        if (isReady()) {
            synthesizer.stop();
            synthesizer.setSpeechSynthesizerListener(null);
            synthesizer.release();
            synthesizer = null;
        }
    }

    public final void doSpeak(String text, SpeakParams params) {
        if (ensureReady()) {
            synthesizer.stop(); // 停止上次播放
            Bundle bundle = new Bundle();
            // The synthesizer takes these values as strings, so a volume of 5.0f is sent as "5.0".
            bundle.putSerializable(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(params.volume));
            bundle.putSerializable(SpeechSynthesizer.PARAM_SPEED, String.valueOf(params.speed));
            bundle.putSerializable(SpeechSynthesizer.PARAM_PITCH, String.valueOf(params.pitch));
            // Each call installs its own listener in place of the previous one, so finish and
            // error reports reach only the latest call's callback.
            synthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
                @Override
                public void onSynthesizeStart(String s) {

                }

                @Override
                public void onSynthesizeDataArrived(String s, byte[] bytes, int i, int i1) {

                }

                @Override
                public void onSynthesizeFinish(String s) {

                }

                @Override
                public void onSpeechStart(String s) {

                }

                @Override
                public void onSpeechProgressChanged(String s, int i) {

                }

                @Override
                public void onSpeechFinish(String s) {
                    if (params.callback != null) params.callback.onFinish();
                }

                @Override
                public void onError(String s, SpeechError speechError) {
                    if (params.callback != null) params.callback.onError();
                }
            });
            synthesizer.speak(text, params.utteranceId, bundle);
        } else if (params.callback != null) {
            // No client before consent: nothing speaks, and the call answers so.
            params.callback.onError();
        }
    }

    public final void initSdk() {
        // Work is done only when Audio.isAgreed() holds and no client exists, so repeated calls
        // through ensureReady do nothing once a client is up.
        if (Audio.isAgreed() && synthesizer == null) {
            synthesizer = SpeechSynthesizer.getInstance();
            synthesizer.setContext(activity.getApplication());
            logErrorCode(synthesizer.setAppId(Audio.getInstance().baiduConfig.appId), "setAppID");
            logErrorCode(synthesizer.setApiKey(Audio.getInstance().baiduConfig.appKey, Audio.getInstance().baiduConfig.appSecret), "setAppKey");
            // A nonzero result from a key step is only logged. A failed initTts releases the client,
            // so isReady turns false and the next speak tries again.
            int result = synthesizer.initTts(TtsMode.ONLINE);
            logErrorCode(result, "setTtsMode");
            if (result != 0) {
                synthesizer.release();
                synthesizer = null;
            }
        }
    }

    public final void logErrorCode(int result, String tag) {
        if (result != 0) {
            // Zero means success and is not logged; a stop returning 5 logs "error code :5
            // method:stop".
            SentryLogcatAdapter.i("SpeechBaidu", "error code :" + result + " method:" + tag);
        }
    }

    public final boolean ensureReady() {
        initSdk();
        return isReady();
    }

    @Override
    public void stop() {
        if (isReady()) {
            int result = synthesizer.stop();
            logErrorCode(result, "stop");
        }
    }
}
