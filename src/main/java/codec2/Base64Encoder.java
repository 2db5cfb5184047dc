package codec2;

import hb.a_2;

/**
 * Base class for block-based decoders that buffer their decoded output.
 *
 */
public abstract class Base64Encoder {

    /**
     * Defines the default buffer size - currently {@value}
     * - must be large enough for at least one encoded block+separator
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * <p>Factor by which the buffer grows when it is full.</p>
     */
    private static final int DEFAULT_BUFFER_RESIZE_CONSTANT = 2;

    public final byte pad;

    /**
     * Buffer for streaming.
     */
    public byte[] buffer;


    /**
     * Position where next character should be written in buffer.
     */
    public int bufferPos;

    /**
     * Position where next character can be read from buffer.
     */
    public int readPos;

    /**
     * Boolean flag to indicate the EOF has been reached.
     */
    public boolean eof;

    /**
     * Current line position.
     */
    public int currentLinePos;

    /**
     * Position within the current block, tracked by subclasses.
     */
    public int modulus;

    /**
     * Size of an unencoded block in bytes.
     */
    public final int unencodedBlockSize;

    /**
     * Size of an encoded block in bytes.
     */
    public final int encodedBlockSize;

    /**
     * Length of a chunk of encoded data. Used to chunk (wrap) large encoded strings into manageable lines.
     * If chunkSeparatorLength is zero, chunking is disabled.
     */
    public final int lineLength;

    /**
     * Length of the sequence of bytes that separate chunks of encoded data.
     * If chunkSeparatorLength is zero, chunking is disabled.
     */
    public final int chunkSeparatorLength;

    /**
     * Note {@code lineLength} is rounded down to the nearest multiple of the encoded block size.
     * If {@code chunkSeparatorLength} is zero, then chunking is disabled.
     *
     * @param pUnencodedBlockSize the size of an unencoded block in bytes
     * @param pEncodedBlockSize   the size of an encoded block in bytes
     * @param pLineLength         if > 0, use chunking with a length {@code pLineLength}
     * @param pChunkSeparatorLength       the chunk separator length, if relevant
     */
    public Base64Encoder(final int pUnencodedBlockSize, final int pEncodedBlockSize,
                             final int pLineLength, final int pChunkSeparatorLength) {
        this.pad = '=';
        this.unencodedBlockSize = pUnencodedBlockSize;
        this.encodedBlockSize = pEncodedBlockSize;
        // Chunking needs both a positive line length and a positive separator length. Otherwise
        // lineLength is 0, while chunkSeparatorLength still keeps the value passed in.
        final int useChunking = pLineLength > 0 && pChunkSeparatorLength > 0 ? 1 : 0;
        // Rounded down to whole encoded blocks: with 4-byte blocks, 76 stays 76 and 75 becomes 72.
        lineLength = useChunking != 0 ? (pLineLength / pEncodedBlockSize) * pEncodedBlockSize : 0;
        chunkSeparatorLength = pChunkSeparatorLength;

    }

    /**
     * Increases our buffer by the {@link #DEFAULT_BUFFER_RESIZE_CONSTANT}.
     */
    public final void resizeBuffer() {
        if (buffer == null) {
            // First use allocates getDefaultBufferSize() bytes and starts both positions at 0, so
            // subclasses can override the size.
            buffer = new byte[getDefaultBufferSize()];
            bufferPos = 0;
            readPos = 0;
        } else {
            // Doubles the length and keeps existing bytes and positions. For example, 8192 grows
            // to 16384.
            final byte[] b = new byte[buffer.length * DEFAULT_BUFFER_RESIZE_CONSTANT];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buffer = b;
        }
    }

    /**
     * Ensure that the buffer has room for {@code size} bytes
     *
     * @param size minimum spare space required
     */
    public void ensureBufferSize(final int size){
        // Resizes at most once per call, so a request bigger than the current length may still not
        // fit after one doubling.
        if ((buffer == null) || (buffer.length < bufferPos + size)){
            resizeBuffer();
        }
    }

    /**
     * Returns the amount of buffered data available for reading.
     *
     * @return The amount of buffered data available for reading.
     */
    public int available() {
        // Returns 0 when no buffer is allocated, including after everything has been read.
        return buffer != null ? bufferPos - readPos : 0;
    }

    /**
     * Reads buffered data into the provided byte array and returns the number of bytes read.
     *
     * @param c      The byte array to read the buffered data into.
     * @param offset The offset into the provided byte array to store the first byte of the newly read data.
     * @param len    The maximum number of bytes to read.
     * @return The number of bytes actually read from the buffer, or -1 if {@link #eof} is set and the buffer is {@code null},
     * or 0 if more data is required to read any buffered data (and may also be {@code null}).
     */
    public int read(final byte[] c, final int offset, final int len) {
        if (buffer != null) {
            final int readLen = Math.min(available(), len);
            System.arraycopy(buffer, readPos, c, offset, readLen);
            readPos += readLen;
            if (readPos >= bufferPos) {
                // Once all data is read the buffer is dropped. Later calls return -1 if eof is
                // set, otherwise 0.
                buffer = null; // fully consumed; later calls return 0 or -1
            }
            return readLen;
        }
        return eof ? -1 : 0;
    }

    /**
     * Decodes a String containing Base encoded data.
     *
     * @param pArray the encoded string
     * @return the decoded binary data
     */
    public byte[] decode(final String pArray){
        return decodeBytes(a_2.b(pArray));
    }

    /**
     * Gets the default buffer size. Can be overridden.
     *
     * @return {@link #DEFAULT_BUFFER_SIZE}
     */
    public int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    /**
     * Decodes a byte[] containing Base encoded data.
     *
     * @param pArray the input array position at the current position
     * @return the decoded binary data
     */
    public byte[] decodeBytes(final byte[] pArray){
        // Clears state left by an earlier decode so this instance can be reused.
        reset();
        if (pArray == null || pArray.length == 0) {
            // A null or empty input is returned as it is, not copied.
            return pArray;
        }
        decode(pArray, 0, pArray.length);
        // A negative length marks the end of input so the subclass can handle a trailing partial
        // block.
        decode(pArray, 0, -1); // Notify decoder of EOF.

        // readPos is 0 after reset, so bufferPos equals the total decoded length. If nothing was
        // decoded, this is an empty array.
        final byte[] result = new byte[bufferPos];
        read(result, 0, result.length);
        return result;
    }


    public abstract void decode(byte[] pArray, int i, int length);

    /** Resets this object to its initial newly constructed state. */
    public final void reset() {
        buffer = null;
        bufferPos = 0;
        readPos = 0;
        currentLinePos = 0;
        modulus = 0;
        eof = false;
    }

    /**
     * Tests whether a given byte array contains at least one pad character or
     * one character of the alphabet.
     *
     * @param arrayOctet byte array to test
     * @return {@code true} if any byte is the pad or a character in the alphabet;
     * {@code false} otherwise, including for {@code null} or empty arrays
     */
    public boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            // The pad byte counts as a match even though isInAlphabet may reject it. An empty
            // array returns false.
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Tests whether a byte belongs to this encoding's alphabet.
     *
     * @param value the byte to test
     * @return {@code true} if the byte is in the alphabet
     */
    public abstract boolean isInAlphabet(byte value);
}
