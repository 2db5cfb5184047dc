package trust;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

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
    public abstract List cleanChain(List chain, String hostname) throws SSLPeerUnverifiedException;

    public static final class Factory {
        public Factory() {
        }

        /**
         * The trust manager must be non-null. OkHttp's Platform builds the cleaner, in OkHttp's own
         * cleaner type; the one returned hands each chain to it.
         */
        public final CertificateChainCleaner build(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            okhttp3.internal.tls.CertificateChainCleaner cleaner = Platform.Companion.get().buildCertificateChainCleaner(trustManager);
            return new CertificateChainCleaner() {
                @Override
                public List cleanChain(List chain, String hostname) throws SSLPeerUnverifiedException {
                    return cleaner.clean(chain, hostname);
                }
            };
        }

        /**
         * The marker argument is ignored; this just delegates to the no-argument constructor.
         */
        public Factory(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
