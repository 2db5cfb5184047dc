package trust;

import cb.j_2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Returns a cleaned up chain of certificates.
 */
public abstract class CertificateChainCleaner {
    /**
     * A single shared factory; callers build cleaners through it.
     */
    public static final CertificateChainCleaner.Factory factory = new CertificateChainCleaner.Factory((DefaultConstructorMarker) null);

    /**
     * Returns a cleaned up chain of certificates from {@code chain}.
     */
    public abstract List cleanChain(List chain, String hostname);

    public static final class Factory {
        public Factory() {
        }

        /**
         * The trust manager must be non-null. The cleaner itself comes from j_2.
         */
        public final CertificateChainCleaner build(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            return j_2.a.g().c(trustManager);
        }

        /**
         * The marker argument is ignored; this just delegates to the no-argument constructor.
         */
        public Factory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
