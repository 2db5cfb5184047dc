// Stand-in for the Baidu face platform SDK's licence/initialisation callback (not served).
package com.baidu.idl.face.platform.listener;

public interface IInitCallback {
    void initSuccess();

    void initFailure(int errCode, String errMsg);
}
