// Stand-in for the WeChat OpenSDK's ILog (see openapi/WXAPIFactory): where the SDK logs.
package com.tencent.mm.opensdk.utils;

public interface ILog {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
