// Stand-in for Sentry's SentryFileInputStream: its Factory hands back the given stream unchanged
// (no file I/O spans are recorded).
package io.sentry.instrumentation.file;

import java.io.File;
import java.io.FileInputStream;

public final class SentryFileInputStream {
    private SentryFileInputStream() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static FileInputStream create(FileInputStream delegate, File file) {
            return delegate;
        }
    }
}
