/*
 * Decodes Base64 text to bytes, using java.util.Base64 on API 26 and above and the codec
 * Base64Decoder on older devices.
 */
package app.tracking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import codec.Base64Decoder;

public abstract class Base64Compat {

    public static byte[] decodeBytes(String input,Boolean isGb18030) throws IOException {
        byte[] decode;
        if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.O){
            decode = Base64.getDecoder().decode(input);
        }else {
            decode = new Base64Decoder().decode(input);
        }
        if (isGb18030){
            // Reads the decoded bytes as UTF-8 text and re-encodes that text in GB18030, so the
            // returned length can differ from the decoded one.
            decode = new String(decode, StandardCharsets.UTF_8).getBytes("GB18030");
        }
        return decode;
    }
}
