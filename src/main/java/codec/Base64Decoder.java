/*
 * Decodes Base64 text into the inherited output buffer, possibly over several calls. The place in
 * the current four-character group (modulus) and the bits gathered so far (bitWorkArea) carry
 * across calls, and a pad or a negative count ends the input for good.
 */
package codec;

import java.util.Arrays;

import codec2.Base64Encoder;

/**
 * The standard Base64 decoder on the block base: four characters give three bytes, characters
 * outside the alphabet (line breaks, spaces) are skipped, and the pad ends the data.
 */
public class Base64Decoder extends Base64Encoder {
    /**
     * Indexed by character code; -1 marks characters outside the alphabet, which decode skips.
     */
    private static final int[] DECODE_TABLE = new int[128];

    static {
        Arrays.fill(DECODE_TABLE, -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            DECODE_TABLE[alphabet.charAt(i)] = i;
        }
    }

    private int bitWorkArea;

    public Base64Decoder() {
        super(3, 4, 0, 0);
    }

    @Override
    public void decode(byte[] in, int inPos, int inAvail) {
        if (eof) {
            return;
        }
        // A negative count signals the end of input: the loop does not run, and only a trailing
        // short group is flushed.
        if (inAvail < 0) {
            eof = true;
        }
        for (int i = 0; i < inAvail; i++) {
            ensureBufferSize(3);
            byte b = in[inPos++];
            if (b == pad) {
                eof = true;
                break;
            }
            if (isInAlphabet(b)) {
                modulus = (modulus + 1) % 4;
                // Each character adds six bits. Older bits move above the low 24 and are dropped
                // by the byte casts, so the field never needs a reset.
                bitWorkArea = (bitWorkArea << 6) + DECODE_TABLE[b];
                if (modulus == 0) {
                    buffer[bufferPos++] = (byte) (bitWorkArea >> 16);
                    buffer[bufferPos++] = (byte) (bitWorkArea >> 8);
                    buffer[bufferPos++] = (byte) bitWorkArea;
                }
            }
        }
        // The last, short block: two characters give one byte, three give two.
        if (eof && modulus != 0) {
            ensureBufferSize(3);
            if (modulus == 2) {
                // Two characters hold 12 bits, one byte plus four pad bits, so a shift right by 4
                // leaves the byte.
                buffer[bufferPos++] = (byte) (bitWorkArea >> 4);
            } else if (modulus == 3) {
                // Three characters hold 18 bits: the shift by 10 gives the first byte and the
                // shift by 2 gives the second, dropping two pad bits.
                buffer[bufferPos++] = (byte) (bitWorkArea >> 10);
                buffer[bufferPos++] = (byte) (bitWorkArea >> 2);
            }
        }
    }

    @Override
    public boolean isInAlphabet(byte value) {
        // Bytes are signed, so the check for at least zero keeps bytes above 0x7F from indexing
        // outside the 128-entry table.
        return value >= 0 && DECODE_TABLE[value] != -1;
    }
}
