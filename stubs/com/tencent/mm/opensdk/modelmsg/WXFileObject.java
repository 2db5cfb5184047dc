// Stand-in for the WeChat OpenSDK's WXFileObject (see openapi/WXAPIFactory).
package com.tencent.mm.opensdk.modelmsg;

public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;

    public void setFilePath(String path) {
        filePath = path;
    }
}
