// Stand-in for the Baidu face platform SDK's detection statuses the app reads (not served).
package com.baidu.idl.face.platform;

public enum FaceStatusNewEnum {
    OK, DetectRemindCodeTimeout
}
