/*
 * Drives the Audio plugin of a started MainActivity the way the web page does, through Page.send
 * and Page.call, and checks the answers the activity sends back. It covers permission requests,
 * speech through the system TTS, key-sound clips, the Baidu synthesizer, and recognition through
 * either the local backend server or the Baidu event manager. Each test starts from cleared static
 * state and a new BackendServer rooted in a temporary folder, whose address is saved as the update
 * server. Answers arrive asynchronously, so helpers poll in 10 ms steps. Each round idles the main
 * looper and searches the scripts ScriptRecorder kept for one callback id. Ids from addListener
 * keep each recognition event stream separate.
 */
package cc.dormerex.lib_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.update.UpdatePrefs;
import cc.dormerex.lib_audio.speak.KeySoundEngine;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_audio.speak.TtsEngine;
import cc.dormerex.lib_webview.WebViewHost;
import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.Page;
import cc.dormerex.secretary.ScriptRecorder;
import cc.dormerex.secretary.StartTest;
import cc.dormerex.secretary.global.App;
import server.BackendServer;

/**
 * Installing ScriptRecorder as a shadow is what fills ScriptRecorder.SCRIPTS, the list answers()
 * searches for page callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class AudioTest {
    /**
     * A new folder per test holds the backend's files; the recognition tests look there for
     * asr-final-results.jsonl.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File serverDir;
    Application app;
    /**
     * The activity every call goes through, created anew in start().
     */
    MainActivity main;

    @Before
    public void start() throws Exception {
        // Static state outlives a test in the same JVM, so the recorded scripts and App's three
        // flags are cleared before the activity starts; otherwise a test would see what an earlier
        // one left behind.
        ScriptRecorder.SCRIPTS.clear();
        App.coreInitialized = App.faceInitialized = App.helpersInitialized = false;
        Audio.init(null, null);
        app = RuntimeEnvironment.getApplication();
        serverDir = folder.newFolder("server");
        // The address is stored before startMain, so it is in place when the activity comes up.
        UpdatePrefs.setServerAddress(app, BackendServer.start(0, serverDir));
        main = StartTest.startMain(null);
    }

    @After
    public void stop() throws Exception {
        // ShadowAudioRecord's source is static, so clearing it keeps one test's microphone feed
        // out of the next.
        ShadowAudioRecord.clearSource();
        BackendServer.stop();
    }

    /** The user agrees through the page, as the App plugin's initPrivacy passes it on. */
    void agree() throws Exception {
        // Page.send doesn't wait for an answer, so the loop polls isAgreed for up to five seconds
        // (500 × 10 ms) before requiring it.
        Page.send(main, "App", "initPrivacy", "{}");
        for (int i = 0; i < 500 && !Audio.isAgreed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(Audio.isAgreed());
    }

    Audio audio() {
        // Reads the plugin instance's "audio" field by reflection, so tests can reach the engines
        // it built.
        return ReflectionHelpers.getField(main.getBridge().getPlugin("Audio").getInstance(), "audio");
    }

    /** The system TTS client the engine made for the first speak. */
    TextToSpeech awaitTtsClient() throws Exception {
        // Polls for up to five seconds; both the engine and its tts client exist only once a speak
        // call has made them, so both are checked.
        for (int i = 0; i < 500; i++) {
            TtsEngine engine = (TtsEngine) audio().speak.engines.get(Speak.SpeakType.TTS);
            if (engine != null && engine.tts != null) {
                return engine.tts;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no TextToSpeech client");
    }

    String listen(String event) throws Exception {
        // The returned id is the one this event's answers are sent to; the JSON is built by
        // concatenation, so the name must not contain quotes.
        return Page.send(main, "Audio", "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Every answer sent for callbackId so far. */
    static List<JSONObject> answers(String callbackId) throws Exception {
        // Idling first runs work already queued on the main looper, so scripts posted there are
        // recorded before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // An answer is a script JS_RESULT("id", {...}); the prefix covers the quoted id and ", ",
        // and the substring drops it and the closing ")". For id cb1, JS_RESULT("cb1",
        // {"success":true}) yields {"success":true}.
        String prefix = WebViewHost.JS_RESULT + "(" + JSONObject.quote(callbackId) + ", ";
        List<JSONObject> answers = new ArrayList<>();
        // Iterates a copy, so a script another thread adds meanwhile can't disturb the loop.
        for (String script : new ArrayList<>(ScriptRecorder.SCRIPTS)) {
            if (script.startsWith(prefix)) {
                answers.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            }
        }
        return answers;
    }

    /** Waits up to ten seconds for at least count answers. */
    static List<JSONObject> await(String callbackId, int count) throws Exception {
        List<JSONObject> answers = answers(callbackId);
        // 1000 rounds of 10 ms give the ten seconds; when too few arrive, the assertion message
        // prints the ones that did.
        for (int i = 0; i < 1000 && answers.size() < count; i++) {
            Thread.sleep(10);
            answers = answers(callbackId);
        }
        assertTrue("answers for " + callbackId + ": " + answers, answers.size() >= count);
        return answers;
    }

    ShadowActivity.PermissionsRequest awaitPermissionRequest() throws Exception {
        ShadowActivity.PermissionsRequest request = null;
        // Each round idles the main looper before asking the shadow, so a request posted there has
        // been made; after 500 empty rounds assertNotNull fails.
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(main).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertNotNull(request);
        return request;
    }

    void answerPermission(ShadowActivity.PermissionsRequest request, boolean granted) {
        if (granted) {
            // Granting in the shadow application before delivering the result keeps later
            // permission checks in line with it; a denial changes nothing there.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // One code per requested permission, all alike, since onRequestPermissionsResult takes
        // parallel arrays.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The microphone feeds these bytes once, then silence. */
    static void microphoneHears(String text) {
        // In UTF-8, "两斤苹果" is four characters of three bytes each, 12 bytes; the first read's size
        // must be at least that, or arraycopy throws.
        byte[] spoken = text.getBytes(StandardCharsets.UTF_8);
        // A one-element array, because the anonymous class can capture only effectively final
        // locals yet must flip the flag.
        boolean[] fed = {false};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read zeroes the requested range, so all reads after the first deliver pure
                // silence.
                java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
                if (!fed[0]) {
                    fed[0] = true;
                    System.arraycopy(spoken, 0, data, offset, spoken.length);
                }
                try {
                    // At 20 ms per read, a 300 ms wait in a test lets about fifteen reads through.
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                // Always reports the whole size as read, so no read ever comes back short or
                // failed.
                return size;
            }
        });
    }

    @Test
    public void getPermissionsAsksForTheMicrophone() throws Exception {
        // Sent asynchronously, because the answer waits on the permission result the test delivers
        // below.
        String call = Page.send(main, "Audio", "getPermissions", "{\"type\":\"RECORD_AUDIO\"}");
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        answerPermission(request, true);
        // The answer exists only after answerPermission delivered the grant.
        assertTrue(Page.answer(call).getJSONObject("data").getBoolean("granted"));
        // Once held, it answers at once.
        assertTrue(Page.call(main, "Audio", "getPermissions", "{\"type\":\"RECORD_AUDIO\"}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void aRefusedMicrophoneAnswersNotGranted() throws Exception {
        // Without a type the call fails synchronously with the missing-type message.
        assertEquals("请传入权限类型", Page.call(main, "Audio", "getPermissions", "{}").getString("message"));
        String call = Page.send(main, "Audio", "getPermissions", "{\"type\":\"RECORD_AUDIO\"}");
        answerPermission(awaitPermissionRequest(), false);
        JSONObject answer = Page.answer(call);
        // A refusal is still a successful call; only the granted flag reports it.
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void speakThroughTheSystemTtsAnswersWhenDoneAndStops() throws Exception {
        agree();
        // Makes Chinese available to the shadowed engine; the next test shows the failure without
        // it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        String call = Page.send(main, "Audio", "speak", "{\"text\":\"收款十元\",\"type\":0,\"rate\":1.5,\"pitch\":0.8,\"volume\":0.6}");
        TextToSpeech tts = awaitTtsClient();
        // The engine service binds: the system reports the client ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The answer is only sent once onInit reported success.
        JSONObject answer = Page.answer(call);
        assertTrue(answer.getBoolean("success"));
        assertEquals("收款十元", shadowOf(tts).getLastSpokenText());
        // Volume travels with the utterance's own parameters and is compared as a float with a
        // 1e-6 tolerance.
        assertEquals(0.6f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 1e-6);
        // Rate and pitch sit in the client's mParams as whole percentages: 1.5 becomes 150 and 0.8
        // becomes 80.
        Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // speakStop answers synchronously and stops the same client.
        assertTrue(Page.call(main, "Audio", "speakStop", "{}").getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void withoutChineseOrBeforeConsentSpeakAnswersAnError() throws Exception {
        // Before agree() the call fails at once with the synthesis-failure message.
        assertEquals("语音合成失败", Page.call(main, "Audio", "speak", "{\"text\":\"一\",\"type\":0}").getString("message"));
        agree();
        String call = Page.send(main, "Audio", "speak", "{\"text\":\"一\",\"type\":0}");
        // Chinese was never added here, so even a successful init ends in the failure answer.
        shadowOf(awaitTtsClient()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("语音合成失败", Page.answer(call).getString("message"));
        // The client stays without Chinese: later calls answer the same at once.
        assertEquals("语音合成失败", Page.call(main, "Audio", "speak", "{\"text\":\"二\",\"type\":0}").getString("message"));
    }

    @Test
    public void keySoundsPlayTheClipOfTheKey() throws Exception {
        agree();
        // Type 1 is the engine read back below as Speak.SpeakType.NUMBER; a digit and the confirm
        // word each name a clip.
        assertTrue(Page.call(main, "Audio", "speak", "{\"text\":\"5\",\"type\":1}").getBoolean("success"));
        assertTrue(Page.call(main, "Audio", "speak", "{\"text\":\"确认\",\"type\":1}").getBoolean("success"));
        KeySoundEngine keys = (KeySoundEngine) audio().speak.getEngine(Speak.SpeakType.NUMBER);
        assertTrue(shadowOf(keys.soundPool).wasResourcePlayed(R.raw.num5));
        assertTrue(shadowOf(keys.soundPool).wasResourcePlayed(R.raw.confirm));
        // num6 never playing shows each text plays only its own clip.
        assertFalse(shadowOf(keys.soundPool).wasResourcePlayed(R.raw.num6));
    }

    @Test
    public void aKeyThatNamesNoClipOrNoConsentAnswersAnError() throws Exception {
        assertEquals("语音合成失败", Page.call(main, "Audio", "speak", "{\"text\":\"5\",\"type\":1}").getString("message"));
        agree();
        // "五块" names no clip, so it still fails after consent.
        assertEquals("语音合成失败", Page.call(main, "Audio", "speak", "{\"text\":\"五块\",\"type\":1}").getString("message"));
    }

    @Test
    public void baiduSpeechGoesToTheServiceWithAppsKeysAndAnswersItsReport() throws Exception {
        agree();
        // With these already held, the Baidu engine asks for nothing and Page.call answers
        // directly; the refusal test below shows the other path.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_WIFI_STATE);
        JSONObject answer = Page.call(main, "Audio", "speak", "{\"text\":\"欢迎\",\"type\":2,\"volume\":9}");
        SpeechSynthesizer baidu = SpeechSynthesizer.getInstance();
        assertEquals("YOUR_APP_ID", baidu.appId);
        assertEquals("YOUR_APP_KEY", baidu.apiKey);
        assertEquals("YOUR_APP_SECRET", baidu.secretKey);
        // Each speak appends to requests; the newest entry holds the text at index 0 and the
        // parameter Bundle at index 2.
        Object[] request = baidu.requests.get(baidu.requests.size() - 1);
        assertEquals("欢迎", request[0]);
        // Numbers reach the service as float strings: volume 9 becomes "9.0", and speed, absent
        // from the call, goes as "5.0".
        assertEquals("9.0", ((Bundle) request[2]).getString(SpeechSynthesizer.PARAM_VOLUME));
        assertEquals("5.0", ((Bundle) request[2]).getString(SpeechSynthesizer.PARAM_SPEED));
        // The stand-in has no synthesis service and reports an error, which the call answers.
        assertEquals("语音合成失败", answer.getString("message"));
    }

    @Test
    public void aRefusedBaiduPermissionAnswersAnError() throws Exception {
        agree();
        // Without the permissions the previous test grants, type 2 asks for them first; denying
        // them ends the call with the failure message.
        String call = Page.send(main, "Audio", "speak", "{\"text\":\"欢迎\",\"type\":2}");
        answerPermission(awaitPermissionRequest(), false);
        assertEquals("语音合成失败", Page.answer(call).getString("message"));
    }

    @Test
    public void serverRecognitionStreamsTheMicrophoneAndPostsTheResult() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // All four listeners exist before the start, so no early event goes unanswered.
        String begin = listen("onBeginOfSpeech");
        String volume = listen("onVolumeChanged");
        String result = listen("onResultOfSpeech");
        String end = listen("onEndOfSpeech");
        microphoneHears("两斤苹果");
        // The scene is padded with spaces and the hotwords include an empty string; the posted
        // record shows the scene trimmed.
        Page.send(main, "Audio", "startAsrProxy", "{\"scene\":\" order \",\"hotwords\":[\"苹果\",\"\"]}");
        await(begin, 1);
        // The feed is all zeros except the first read, so a volume above zero comes from the
        // spoken bytes.
        assertTrue(await(volume, 1).get(0).getJSONObject("data").getInt("volume") > 0);
        // Lets the fed bytes and some silence stream before the stop.
        Thread.sleep(300);
        Page.send(main, "Audio", "stopAsrProxy", "{}");
        await(end, 1);
        // The page gets the text twice: as the first entry of results_recognition, and inside
        // origin_result, which is marked final_result.
        JSONObject data = await(result, 1).get(0).getJSONObject("data");
        assertEquals("两斤苹果", data.getJSONArray("results_recognition").getString(0));
        assertEquals("final_result", data.getJSONObject("origin_result").getString("result_type"));

        // The backend appends each posted final result to this file after the page has its
        // answers, so the file is polled for up to five seconds.
        File posted = new File(serverDir, "asr-final-results.jsonl");
        for (int i = 0; i < 500 && !posted.exists(); i++) {
            Thread.sleep(10);
        }
        JSONObject finalResult = new JSONObject(Files.readAllLines(posted.toPath()).get(0));
        assertEquals("success", finalResult.getString("final_status"));
        assertEquals("doubao", finalResult.getString("final_engine"));
        assertEquals("order", finalResult.getString("scene"));
        assertEquals("两斤苹果", finalResult.getString("final_text_preview"));
        // Only the prefix is fixed; the rest of the trace id varies.
        assertTrue(finalResult.getString("trace_id").startsWith("android-asr-"));
    }

    @Test
    public void silenceAnswersEmptyAndABusySessionRefusesASecondStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String error = listen("onErrorOfSpeech");
        // An empty text means even the first read is silence.
        microphoneHears("");
        // The second start finds the first session still running and is refused through
        // onErrorOfSpeech, which makes that refusal the first error.
        Page.send(main, "Audio", "startAsrProxy", "{}");
        Page.send(main, "Audio", "startAsrProxy", "{}");
        assertEquals("上一轮语音识别尚未结束，请稍后重试", await(error, 1).get(0).getJSONObject("data").getString("message"));
        Thread.sleep(300);
        Page.send(main, "Audio", "stopAsrProxy", "{}");
        // The no-speech error comes second, once stop ends a session that heard nothing.
        assertEquals("未检测到任何语音信息，请重说", await(error, 2).get(1).getJSONObject("data").getString("message"));
        File posted = new File(serverDir, "asr-final-results.jsonl");
        for (int i = 0; i < 500 && !posted.exists(); i++) {
            Thread.sleep(10);
        }
        JSONObject finalResult = new JSONObject(Files.readAllLines(posted.toPath()).get(0));
        // A session that heard nothing is still posted, with status empty and code empty_result.
        assertEquals("empty", finalResult.getString("final_status"));
        assertEquals("empty_result", finalResult.getString("error_code"));
    }

    @Test
    public void aCancelledRecognitionReportsNothingAndARefusedMicrophoneAnError() throws Exception {
        // No microphone permission yet, so the first start must ask for it.
        String result = listen("onResultOfSpeech");
        String error = listen("onErrorOfSpeech");
        Page.send(main, "Audio", "startAsrProxy", "{}");
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest();
        // The first request explains itself.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("录音权限说明", title.getText().toString());
        answerPermission(request, false);
        // Denying ends that start with the enable-microphone error.
        assertEquals("请开启麦克风权限后重试", await(error, 1).get(0).getJSONObject("data").getString("message"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHears("取消");
        // The permission is now held, so this start streams without asking.
        Page.send(main, "Audio", "startAsrProxy", "{}");
        Thread.sleep(300);
        // Cancel comes before stop, so the stop has no session left to finish.
        Page.send(main, "Audio", "cancelAsrProxy", "{}");
        Page.send(main, "Audio", "stopAsrProxy", "{}");
        Thread.sleep(500);
        // Half a second gives any late report time to show; there is still no result, and the
        // denial stays the only error.
        assertTrue(answers(result).isEmpty());
        assertEquals(1, answers(error).size());
        assertFalse(new File(serverDir, "asr-final-results.jsonl").exists());
    }

    @Test
    public void baiduRecognitionMapsTheServiceEvents() throws Exception {
        agree();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String begin = listen("onBeginOfSpeech");
        String volume = listen("onVolumeChanged");
        String result = listen("onResultOfSpeech");
        String end = listen("onEndOfSpeech");
        String error = listen("onErrorOfSpeech");
        // The language string "1737" reaches the start parameters as the integer pid, and vadEos
        // as vad.endpoint-timeout.
        Page.send(main, "Audio", "setSpeechOptions", "{\"language\":\"1737\",\"vadEos\":800}");
        Page.send(main, "Audio", "speechStart", "{\"vadEnable\":0}");
        await(begin, 1);
        // EventManagerFactory.last is the newest event manager; startParams holds the JSON the
        // recogniser was started with.
        JSONObject params = new JSONObject(EventManagerFactory.last.startParams);
        assertEquals(1737, params.getInt("pid"));
        assertEquals(800, params.getInt("vad.endpoint-timeout"));
        // vadEnable 0 turns into vad "touch".
        assertEquals("touch", params.getString("vad"));

        // The service (played here) reports the volume, a partial and a final result, the end.
        EventManagerFactory.last.report("asr.volume", "{\"volume-percent\":50}");
        // Of the two asr.partial events, only the one typed final_result produces a result answer.
        EventManagerFactory.last.report("asr.partial", "{\"result_type\":\"partial_result\",\"best_result\":\"两\"}");
        EventManagerFactory.last.report("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"两斤\"}");
        EventManagerFactory.last.report("asr.finish", "{\"error\":0}");
        // The service's 50 percent reaches the page as 15, so volume is rescaled, not passed
        // through.
        assertEquals(15, await(volume, 1).get(0).getJSONObject("data").getInt("volume"));
        await(end, 1);
        List<JSONObject> results = answers(result);
        assertEquals(1, results.size());
        assertEquals("两斤", results.get(0).getJSONObject("data").getString("text"));
        assertTrue(results.get(0).getJSONObject("data").getBoolean("isLast"));

        // The stand-in recognises nothing itself: a stop ends in its error.
        Page.send(main, "Audio", "speechStart", "{}");
        // Each start adds one begin answer, so the expected counts run 1, 2, 3.
        await(begin, 2);
        Page.send(main, "Audio", "speechStop", "{}");
        assertTrue(await(error, 1).get(0).getJSONObject("data").getString("message").contains("no speech recognition service"));
        Page.send(main, "Audio", "speechStart", "{}");
        await(begin, 3);
        // Cancelling reports no error, so the count stays at one, and the manager stops listening.
        Page.send(main, "Audio", "speechCancel", "{}");
        Thread.sleep(200);
        assertEquals(1, answers(error).size());
        assertFalse(EventManagerFactory.last.listening);

        // A name and contents succeed; with neither the call answers the wrong-parameters message.
        assertTrue(Page.call(main, "Audio", "updateLexicon", "{\"lexiconName\":\"goods\",\"lexiconContents\":\"苹果\"}").getBoolean("success"));
        assertEquals("请传入正确的参数", Page.call(main, "Audio", "updateLexicon", "{}").getString("message"));
    }
}
