/*
 * Converts between strings and bytes in a named charset. Null passes through as null, and an
 * unsupported charset is rethrown as an unchecked IllegalStateException built by c.
 */
package hb;

import java.io.UnsupportedEncodingException;

public abstract class a_2 {
    public static byte[] a(String str, String charset) {
        if (str == null) {
            return null;
        }
        try {
            return str.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw c(charset, e);
        }
    }

    public static byte[] b(String str) {
        return a(str, "UTF-8");
    }

    /**
     * The message joins the charset name and the exception's text with a colon.
     */
    public static IllegalStateException c(String charset, UnsupportedEncodingException exception) {
        return new IllegalStateException(charset + ": " + exception);
    }

    public static String d(byte[] bytes, String charset) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw c(charset, e);
        }
    }

    public static String e(byte[] bytes) {
        return d(bytes, "UTF-8");
    }
}
