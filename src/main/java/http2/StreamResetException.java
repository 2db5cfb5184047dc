package http2;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thrown when an HTTP/2 stream was reset, carrying the reset's error code.
 */
public final class StreamResetException extends IOException {
    public final ErrorCode errorCode;

    public StreamResetException(ErrorCode errorCode) {
        // super must come first, so the message is built before the field is assigned.
        super("stream was reset: " + errorCode);
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.errorCode = errorCode;
    }

}
