// Stand-in for the Baidu TTS SDK (com.baidu.tts.client), a speech service not rebuilt: see
// SpeechSynthesizer.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
