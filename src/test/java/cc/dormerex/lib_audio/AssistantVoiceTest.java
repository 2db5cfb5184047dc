/*
 * Tests the assistant's JavaScript interface against the same Audio object the audio plugin uses,
 * covering speech output, number sounds, the synthesizer, server recognition and the SDK
 * recogniser. Before each test it clears recorded scripts and URLs, resets App's init flags, calls
 * Audio.init(null, null), stores the address of a BackendServer started in a temporary folder, and
 * grants the audio and network permissions. Page callbacks are observed as javascript: URLs
 * recorded by AssistantPage.
 */
package cc.dormerex.lib_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.client.SpeechSynthesizer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import app.update.UpdatePrefs;
import cc.dormerex.lib_audio.speak.KeySoundEngine;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_audio.speak.TtsEngine;
import cc.dormerex.secretary.AssistantPage;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.WebAppInterface;
import cc.dormerex.secretary.global.App;
import server.BackendServer;

/**
 * window.Assistant's voice calls through MainActivity, on the shadows and stand-ins AudioTest
 * plays the speech services with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistantPage.class)
public class AssistantVoiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        ScriptRecorder.SCRIPTS.clear();
        AssistantPage.URLS.clear();
        // These flags are static, so each test resets them to start from an uninitialised app.
        App.coreInitialized = App.faceInitialized = App.helpersInitialized = false;
        Audio.init(null, null);
        Application app = RuntimeEnvironment.getApplication();
        UpdatePrefs.setServerAddress(app, BackendServer.start(0, folder.newFolder("server")));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_WIFI_STATE);
    }

    @After
    public void stop() throws Exception {
        // The audio source and the server are static, so both are cleared after every test so the
        // next one starts fresh.
        ShadowAudioRecord.clearSource();
        BackendServer.stop();
    }

    @Test
    public void voiceCallsSpeakAndRecogniseAsTheAudioPluginDoes() throws Exception {
        MainActivity main = StartTest.startMain(null);
        WebAppInterface assistant = AssistantPage.of(main);
        // Read by reflection from the interface's private field so the test can reach the speak
        // engines.
        Audio audio = ReflectionHelpers.getField(assistant, "audioManager");
        assistant.initPrivacyPlugins();
        assertTrue(Audio.isAgreed());

        // Chinese is made available to the speech shadow first; checkSpeakType stays false until
        // the TTS engine has been initialised.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        assertFalse(assistant.checkSpeakType("TTS"));
        assistant.speakNative("收款十元");
        // speakNative creates the TextToSpeech asynchronously, so the test waits up to about five
        // seconds for the engine's tts field and then fires the init listener with SUCCESS by
        // hand.
        TtsEngine engine = (TtsEngine) audio.speak.engines.get(Speak.SpeakType.TTS);
        for (int i = 0; i < 500 && engine.tts == null; i++) {
            Thread.sleep(10);
        }
        TextToSpeech tts = engine.tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The text is spoken only after init, so the test keeps idling the main looper until the
        // shadow records spoken text.
        for (int i = 0; i < 500 && shadowOf(tts).getLastSpokenText() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("收款十元", shadowOf(tts).getLastSpokenText());
        assertTrue(assistant.checkSpeakType("TTS"));
        // A digit goes to the number engine, whose sound pool is then checked for having played
        // the num5 resource.
        assistant.speak("5");
        assertTrue(shadowOf(((KeySoundEngine) audio.speak.getEngine(Speak.SpeakType.NUMBER)).soundPool).wasResourcePlayed(R.raw.num5));
        assistant.synthesize("欢迎");
        SpeechSynthesizer baidu = SpeechSynthesizer.getInstance();
        // The synthesizer singleton records each request, and the first element of the last one
        // holds the text.
        assertEquals("欢迎", baidu.requests.get(baidu.requests.size() - 1)[0]);

        // Server recognition answers the page function named in the call.
        AudioTest.microphoneHears("两斤苹果");
        // The second argument names the page function that receives the result; the 300 ms sleep
        // lets the recording run before it is stopped.
        assistant.startAsrProxy("0", "onAsr");
        Thread.sleep(300);
        assistant.stopAsrProxy();
        // calledWithText takes recorded calls one at a time and in order, which is why the two
        // onBaiduState reads below give starting and then ready.
        JSONObject heard = new JSONObject(AssistantPage.calledWithText("onAsr"));
        assertEquals("两斤苹果", heard.getJSONArray("results_recognition").getString(0));
        AudioTest.microphoneHears("取消");
        assistant.startAsrProxy("0", "onAsr");
        Thread.sleep(300);
        // Cancelling before stop discards the recording. Since the first onAsr call was already
        // taken above, after half a second no onAsr URL remains in the record at all.
        assistant.cancelAsrProxy();
        assistant.stopAsrProxy();
        Thread.sleep(500);
        assertTrue(AssistantPage.URLS.stream().noneMatch(url -> url.startsWith("javascript:onAsr(")));

        // Baidu recognition: its states, then the final text, then a stop the stand-in can't serve.
        assistant.startBaiDuAsr("onBaidu", "onBaiduState");
        assertEquals("starting", new JSONObject(AssistantPage.calledWithText("onBaiduState")).getString("state"));
        assertEquals("ready", new JSONObject(AssistantPage.calledWithText("onBaiduState")).getString("state"));
        // EventManagerFactory.last is the recogniser the start call created. A final result makes
        // the interface call onBaidu with best_result as results_recognition[0] and err_no 0 in
        // origin_result.
        EventManagerFactory.last.report("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"两斤\"}");
        JSONObject baiduHeard = new JSONObject(AssistantPage.calledWithText("onBaidu"));
        assertEquals("两斤", baiduHeard.getJSONArray("results_recognition").getString(0));
        assertEquals(0, baiduHeard.getJSONObject("origin_result").getInt("err_no"));
        assistant.stopBaiDuAsr();
        JSONObject stopped = new JSONObject(AssistantPage.calledWithText("onBaiduState"));
        assertEquals("error", stopped.getString("state"));
        assertTrue(stopped.getString("message").contains("no speech recognition service"));
        // A fresh start followed by cancel must leave that recogniser no longer listening.
        assistant.startBaiDuAsr("onBaidu", "onBaiduState");
        assistant.cancelBaiDuAsr();
        assertFalse(EventManagerFactory.last.listening);
    }
}
