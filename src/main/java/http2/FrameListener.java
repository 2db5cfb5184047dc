/*
 * Defines the callbacks an HTTP/2 frame reader uses to hand off incoming stream events (headers,
 * data, resets and push promises), plus a shared default implementation. The no-op listener
 * returns true from every boolean callback and consumes the data bytes, so the source is left past
 * the frame's payload and reading can continue.
 */
package http2;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import okio.BufferedSource;

public interface FrameListener {
    FrameListenerCompanion COMPANION = FrameListenerCompanion.INSTANCE;
    /**
     * Shared stateless instance; its methods only reject null arguments, so it can stand in
     * wherever a listener is required but no frames need handling.
     */
    FrameListener NO_OP = new FrameListenerCompanion.NoOpFrameListener();

    boolean headers(int streamId, List responseHeaders, boolean inFinished);

    /**
     * Handles {@code byteCount} bytes of data from {@code source}.
     */
    boolean data(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException;

    /**
     * Invoked when a stream is reset with {@code errorCode}.
     */
    void rstStream(int streamId, ErrorCode errorCode);

    boolean pushPromise(int streamId, List requestHeaders);


    final class FrameListenerCompanion {
        public static final FrameListenerCompanion INSTANCE = new FrameListenerCompanion();

        /**
         * Default implementation that accepts everything and skips any data.
         */
        public static final class NoOpFrameListener implements FrameListener {
            public NoOpFrameListener() {
            }

            @Override
            public boolean headers(int streamId, List responseHeaders, boolean inFinished) {
                // A null list throws from the null check even though the list is otherwise unused.
                Intrinsics.checkNotNullParameter(responseHeaders, "responseHeaders");
                return true;
            }

            @Override
            public boolean data(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException {
                Intrinsics.checkNotNullParameter(source, "source");
                // Exactly byteCount bytes must be consumed; otherwise the payload would stay in
                // the source and be read as the start of the next frame.
                source.skip(byteCount);
                return true;
            }

            @Override
            public void rstStream(int streamId, ErrorCode errorCode) {
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
            }

            @Override
            public boolean pushPromise(int streamId, List requestHeaders) {
                Intrinsics.checkNotNullParameter(requestHeaders, "requestHeaders");
                return true;
            }
        }
    }
}
