/*
 * Indexes a fixed set of CA certificates by subject name so that a certificate's issuer can be
 * looked up by the issuer name and then confirmed by signature. The constructor builds the map
 * once; findIssuer only reads it. equals and hashCode use that map alone.
 */
package trust;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/** An IssuerFinder that searches a predetermined set of certificates. */
public final class CaIssuerIndex implements IssuerFinder {
	/**
	 * Maps each subject X500Principal to a LinkedHashSet of the CA certificates with that subject,
	 * in the order given. Two certificates with the same subject share one set, and an exact
	 * duplicate is stored once.
	 */
	public final Map certsByIssuer;
	
	/**
	 * Constructs a new CA certificate index with the CA certificates.
	 *
	 * @param caCerts CA certificates.
	 */
	public CaIssuerIndex(X509Certificate... caCerts) {
		Map tmpCertsByIssuer = new LinkedHashMap();
		int caCertsLength = caCerts.length;
		
		for (int i = 0; i < caCertsLength; ++i) {
			X509Certificate caCert = caCerts[i];
			X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
			Intrinsics.checkNotNullExpressionValue(subjectX500Principal,
					"caCert.subjectX500Principal");
			// The first certificate seen for a subject creates that subject's set.
			Set certs = (Set) tmpCertsByIssuer.get(subjectX500Principal);
			if (certs == null) {
				certs = new LinkedHashSet();
				tmpCertsByIssuer.put(subjectX500Principal, certs);
			}
			
			((Set) certs).add(caCert);
		}
		
		this.certsByIssuer = tmpCertsByIssuer;
	}
	
	@Override
	public X509Certificate findIssuer(X509Certificate cert) {
		Intrinsics.checkNotNullParameter(cert, "cert");
		X500Principal issuer = cert.getIssuerX500Principal();
		// Candidates are matched by name first; an issuer name with no entry returns null without
		// any signature check.
		Iterable candidates = (Iterable) this.certsByIssuer.get(issuer);
		if (candidates == null) {
			return null;
		}
		
		Iterator iterator = candidates.iterator();
		
		// Returns the first candidate whose public key verifies the certificate's signature
		Object candidate;
		do {
			if (!iterator.hasNext()) {
				// Reaching the end of the candidates without a successful verify means no listed
				// CA signed this certificate.
				return null;
			}
			
			candidate = iterator.next();
			X509Certificate caCert = (X509Certificate) candidate;
			
			try {
				// verify throws when the signature does not match this key; the exception moves on
				// to the next candidate.
				cert.verify(caCert.getPublicKey());
			} catch (Exception e) {
				continue;
			}
			break;
		} while (true);
		
		return (X509Certificate) candidate;
	}
	
	@Override
	public boolean equals(Object other) {
		// Two indexes are equal when their maps hold the same subjects with equal sets of
		// certificates.
		return other == this || other instanceof CaIssuerIndex && Intrinsics.areEqual(
				((CaIssuerIndex) other).certsByIssuer, this.certsByIssuer);
	}
	
	@Override
	public int hashCode() {
		return this.certsByIssuer.hashCode();
	}
}
