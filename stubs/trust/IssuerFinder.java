// Stand-in for OkHttp's okhttp3.internal.tls.TrustRootIndex under the renamed name the code
// implements: finds the trusted CA certificate that signed a certificate, or null.
package trust;

import java.security.cert.X509Certificate;

public interface IssuerFinder {
    X509Certificate findIssuer(X509Certificate cert);
}
