// Stand-in for Sentry's SentryFileOutputStream: its Factory hands back the given stream unchanged
// (no file I/O spans are recorded).
package io.sentry.instrumentation.file;

import java.io.File;
import java.io.FileOutputStream;

public final class SentryFileOutputStream {
    private SentryFileOutputStream() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static FileOutputStream create(FileOutputStream delegate, File file) {
            return delegate;
        }

        public static FileOutputStream create(FileOutputStream delegate, File file, boolean append) {
            return delegate;
        }
    }
}
