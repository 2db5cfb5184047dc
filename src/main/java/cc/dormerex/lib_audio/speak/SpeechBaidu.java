/*
 * Speaks text through the Baidu online synthesizer, using the app ID and keys from Audio's config.
 * The synthesizer is set up lazily: the constructor tries, and each speak tries again, because
 * setup is skipped until Audio.init has supplied an Application, and a failed initTts discards it.
 * speak asks once per instance for network and audio-settings permissions. Then _speak stops the
 * current playback, installs a listener that reports finish or error to the options' callback, and
 * starts the new utterance.
 */
package cc.dormerex.lib_audio.speak;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

public class SpeechBaidu implements SpeechInstance {
    public static final String TAG = "SpeechBaidu";
    /**
     * Default rate, pitch and volume on the SDK's own scale, applied to SpeakOptions through
     * getSpeakOptions.
     */
    private final float DEFAULT_RATE = 5;
    private final float DEFAULT_PITCH = 5;
    private final float DEFAULT_VOLUME = 5;
    private final PermissionLauncher permissionLauncher;
    private SpeechSynthesizer synthesizer;
    private boolean isGranted = false;

    public SpeechBaidu(PermissionLauncher permissionLauncher) {
        this.permissionLauncher = permissionLauncher;
        initSpeech();
    }

    @Override
    public SpeakOptions getSpeakOptions(Float rate, Float pitch, Float volume, String callbackID, SpeakResultCallback speakResultCallback) {
        // Sets the static defaults right before building, so null arguments take 5 here rather
        // than another engine's values.
        SpeakOptions.setDefault(DEFAULT_RATE, DEFAULT_PITCH, DEFAULT_VOLUME);
        return new SpeakOptions(rate, pitch, volume, callbackID, speakResultCallback);
    }

    @Override
    public void speak(String text) {
        speak(text, getSpeakOptions(null, null, null, null, null));
    }

    @Override
    public void speak(String text, SpeakOptions options) {
        if (isGranted) {
            _speak(text, options);
            return;
        }

        permissionLauncher.requestPermission(new String[]{Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE
        }, new PermissionLauncher.OnPermissionResult() {
            @Override
            public void onSuccess() {
                isGranted = true;
                _speak(text, options);
            }

            @Override
            public boolean onFail() {
                return false;
            }
        });
    }

    private void initSpeech() {
        if (Audio.getApplication() == null || synthesizer != null) {
            return;
        }
        // 获取单例对象
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(Audio.getApplication());
        // 设置AppId，AppKey，SecretKey
        int result = synthesizer.setAppId(Audio.getInstance().baiduConfig.appId);
        // Failures from setAppId and setApiKey are only logged; only a failing initTts discards
        // the synthesizer.
        checkResult(result, "setAppID");
        result = synthesizer.setApiKey(Audio.getInstance().baiduConfig.appKey, Audio.getInstance().baiduConfig.appSecret);
        checkResult(result, "setAppKey");

        // 设置在线音源
        result = synthesizer.initTts(TtsMode.ONLINE);
        checkResult(result, "setTtsMode");
        // Releasing and nulling the synthesizer on failure keeps checkAvailable false, so the next
        // speak calls initSpeech and tries again.
        if (result != 0) {
            synthesizer.release();
            synthesizer = null;
        }
    }

    @Override
    public boolean checkAvailable() {
        return synthesizer != null;
    }

    private boolean initAndCheckAvailable() {
        initSpeech();
        return checkAvailable();
    }

    private void _speak(String text, SpeakOptions options) {
        if (!initAndCheckAvailable()) {
            // When no synthesizer can be set up, the caller still learns of the failure through
            // onError.
            if (options.speakResultCallback != null) {
                options.speakResultCallback.onError();
            }
            return;
        }
        // Stops any utterance in progress before the new one starts.
        synthesizer.stop();
        Bundle bundle = new Bundle();
        // The SDK takes these values as strings; a volume of 5f is sent as "5.0".
        bundle.putSerializable(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(options.volume));//音量
        bundle.putSerializable(SpeechSynthesizer.PARAM_SPEED, String.valueOf(options.rate));//语速
        bundle.putSerializable(SpeechSynthesizer.PARAM_PITCH, String.valueOf(options.pitch));//音调

        //监听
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
                if (options.speakResultCallback != null) {
                    options.speakResultCallback.onDone();
                }
            }

            @Override
            public void onError(String s, SpeechError speechError) {
                if (options.speakResultCallback != null) {
                    options.speakResultCallback.onError();
                }
            }
        });

        // callbackID is the utterance ID given to the SDK.
        synthesizer.speak(text, options.callbackID, bundle);
    }

    @Override
    public void stop() {
        if (checkAvailable()) {
            checkResult(synthesizer.stop(), "stop");
        }
    }

    @Override
    public void destroy() {
        if (checkAvailable()) {
            synthesizer.stop();
            // Detaches the listener from the old options before release; with the synthesizer
            // null, the next speak sets it up again.
            synthesizer.setSpeechSynthesizerListener(null);
            synthesizer.release();
            synthesizer = null;
        }
    }

    private void checkResult(int result, String method) {
        // A nonzero SDK result is logged at info level with the step's label; nothing is thrown or
        // retried.
        if (result != 0) {
            Log.i(TAG, "error code :" + result + " method:" + method);
        }
    }
}
