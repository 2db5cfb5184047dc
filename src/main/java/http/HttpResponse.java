/*
 * Pairs the status code with the unread body stream. Reading and closing the stream is left to
 * whoever takes the body.
 */
package http;

import java.io.InputStream;

/**
 * A server's answer: status code and body stream.
 */
public class HttpResponse {
    public final int code;
    public final Body body;

    public HttpResponse(int code, InputStream stream) {
        this.code = code;
        this.body = new Body(stream);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        // Only 2xx counts: 204 passes, while 304 and 404 do not.
        return code >= 200 && code < 300;
    }

    public Body getBody() {
        return body;
    }

    public static class Body {
        public final InputStream inputStream;

        public Body(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
