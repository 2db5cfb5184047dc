// Plain stand-in for the Baidu TTS SDK's SpeechSynthesizer (com.baidu.tts.client): Baidu's online
// synthesis service is not rebuilt here. It keeps the app id, keys and each speak request, and
// reports every speak as an error (no service to synthesise with) to the listener on the main
// thread, as the SDK reports a failed online request.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SpeechSynthesizer {
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    private static SpeechSynthesizer instance;

    public Context context;
    public String appId;
    public String apiKey;
    public String secretKey;
    public TtsMode mode;
    public SpeechSynthesizerListener listener;
    /** Each speak: text, utterance id, parameters. */
    public final List<Object[]> requests = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    public int initTts(TtsMode mode) {
        this.mode = mode;
        return 0;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * The stub never calls the listener's other callbacks; every speak ends in onError, posted
     * after this returns 0.
     */
    public int speak(String text, String utteranceId, Bundle params) {
        requests.add(new Object[]{text, utteranceId, params});
        SpeechSynthesizerListener target = listener;
        main.post(() -> {
            if (target != null) {
                target.onError(utteranceId, new SpeechError(-1, "no speech synthesis service here"));
            }
        });
        return 0;
    }

    /**
     * This stub returns 0 and does nothing. The SDK's stop halts the synthesis and playback in
     * progress.
     */
    public int stop() {
        return 0;
    }

    public void release() {
        instance = null;
    }
}
