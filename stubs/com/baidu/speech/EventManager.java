// Plain stand-in for the Baidu speech SDK's EventManager (com.baidu.speech): Baidu's recognition
// service is not rebuilt here. "asr.start" keeps its parameters and reports "asr.ready";
// "asr.stop" reports "asr.finish" with an error, as there is no service to recognise anything;
// "asr.cancel" reports "asr.exit". Events reach the listeners on the main thread, as the SDK's
// do; a test plays the service's other events (volume, results) through report.
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    public final String name;
    public final List<EventListener> listeners = new ArrayList<>();
    /** The parameters of the last "asr.start". */
    public String startParams;
    public boolean listening = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    public EventManager(String name) {
        this.name = name;
    }

    public synchronized void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(String event, String params, byte[] data, int offset, int length) {
        if ("asr.start".equals(event)) {
            startParams = params;
            listening = true;
            report("asr.ready", "{}");
        } else if ("asr.stop".equals(event) && listening) {
            listening = false;
            report("asr.finish", "{\"error\":2,\"desc\":\"no speech recognition service here\"}");
        } else if ("asr.cancel".equals(event) && listening) {
            listening = false;
            report("asr.exit", "{}");
        }
    }

    public void report(String event, String params) {
        main.post(() -> {
            List<EventListener> targets;
            synchronized (this) {
                targets = new ArrayList<>(listeners);
            }
            for (EventListener listener : targets) {
                listener.onEvent(event, params, null, 0, 0);
            }
        });
    }
}
