// Stand-in for Sentry's SentryFileOutputStream under the renamed name the code calls: b_2 is its
// Factory and a its create, which hands the stream back as it is.
package io.sentry.instrumentation.file;

import java.io.File;
import java.io.FileOutputStream;

public class l_2 {
    public static class b_2 {
        public static FileOutputStream a(FileOutputStream stream, File file) {
            return SentryFileOutputStream.Factory.create(stream, file);
        }
    }
}
