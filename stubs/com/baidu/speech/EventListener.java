// Stand-in for the Baidu speech SDK (com.baidu.speech), a speech service not rebuilt: see
// EventManager.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
