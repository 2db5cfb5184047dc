// Stand-in for the Baidu speech SDK (com.baidu.speech), a speech service not rebuilt: see
// EventManager.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    /** The last manager made, for a test to play the service through. */
    public static EventManager last;

    public static EventManager create(Context context, String name) {
        last = new EventManager(name);
        return last;
    }
}
