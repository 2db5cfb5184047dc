package reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads text from an InputStream one line at a time, using LF or
 * CRLF as line terminator.
 * <p/>
 * Note that data is buffered, be careful when sharing the underlying {@code InputStream}.
 */
public class LineReader implements Closeable {

    /**
     * <p>Default buffer size.</p>
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private final static byte CR = 13;
    private final static byte LF = 10;

    /**
     * <p>The InputStream, which is wrapped by this LineReader.</p>
     */
    public final InputStream stream;

    public final Charset charset;

    /* Buffering */

    /**
     * <p>Buffer for storing data read to improve overall performance.</p>
     */
    public byte[] buffer;

    public int pos;

    public int end;

    /**
     * <p>Constructs an {@code LineReader} with default buffer size.</p>
     *
     * @param stream {@code InputStream} to be wrapped
     * @throws NullPointerException if {@code stream} or {@code charset} is {@code null}
     */
    public LineReader(InputStream stream, Charset charset) {
        // Uses an 8192-byte buffer.
        this(stream, DEFAULT_BUFFER_SIZE, charset);
    }

    /**
     * <p>Constructs an {@code LineReader} with user defined buffer size.</p>
     *
     * @param stream   {@code InputStream} to be wrapped
     * @param capacity buffer capacity
     * @throws NullPointerException     if {@code stream} or {@code charset} is {@code null}
     * @throws IllegalArgumentException if {@code capacity} is negative or {@code charset} is not supported
     */
    public LineReader(InputStream stream, int capacity, Charset charset) {
        if (stream == null || charset == null) {
            throw new NullPointerException();
        }

        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }

        // Only Charsets.UTF_8 is accepted, so decoding with charset.name() always uses UTF-8.
        if (!charset.equals(StandardCharsets.UTF_8)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = stream;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }


    /**
     * <p>Refills the buffer from the stream; throws {@link EOFException} at end of stream.</p>
     */
    public final void fill() throws IOException {
        // A read that returns 0 bytes sets end to 0 rather than throwing, so readLine fills again.
        int result = stream.read(buffer, 0, buffer.length);
        // pos and end stay unchanged on end of stream. readLine has set end to -1 before filling,
        // so isEndOfStream() reports true afterwards.
        if (result == -1) throw new EOFException();
        pos = 0;
        end = result;
    }

    /**
     * <p>Closes this reader and frees resources. Note that the underlying {@code InputStream} is closed.</p>
     */
    @Override
    public void close() throws IOException {
        // Uses the same lock as readLine, so close cannot free the buffer during a read. A null
        // buffer makes a second close do nothing.
        synchronized (stream) {
            if (buffer != null) {
                this.buffer = null;
                stream.close();
            }
        }
    }

    public boolean isEndOfStream() {
        // True only after an EOFException thrown while readLine was looking for a line end past
        // the buffer.
        return end == -1;
    }

    public String readLine() throws IOException {
        synchronized (stream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }

            // Are there buffered characters?
            if (pos >= end) fill();

            // search for end of line
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == LF) {
                    String res;
                    // A CR directly before the LF is dropped only when both are in the buffer's
                    // current unread part. A CR in earlier data is removed by out.toString().
                    if (i != pos && buffer[i - 1] == CR) {
                        res = new String(buffer, pos, i - 1 - pos, charset.name());
                    } else {
                        res = new String(buffer, pos, i - pos, charset.name());
                    }
                    pos = i + 1;
                    return res;
                }
            }

            // Did not find line, so we have to read more
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // Strips a CR that was the last byte before the LF, even when the CR arrived
                    // in an earlier fill.
                    int length = (count > 0 && buf[count - 1] == CR) ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset
                    }
                }
            };

            while (true) {
                out.write(buffer, pos, end - pos);
                // Mark unbuffered
                end = -1;
                // If the stream ends before an LF, EOFException propagates and the bytes gathered
                // in out are not returned.
                fill();
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == LF) {
                        if (i != pos) out.write(buffer, pos, i - pos);
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

}
