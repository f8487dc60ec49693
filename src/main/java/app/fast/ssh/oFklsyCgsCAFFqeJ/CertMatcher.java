/*
 * Treats a candidate certificate as a match when its public key verifies this object's stored
 * certificate, meaning the candidate's key signed it.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.security.cert.X509Certificate;

class CertMatcher implements CertificateMatcher {

    final X509Certificate cert;

    CertMatcher(X509Certificate cert) {
        this.cert = cert;
    }

    @Override
    public boolean match(X509Certificate elementCert) {
        boolean isCert = false;
        // Any exception from verify yields false, not just a bad signature: a key that does not
        // fit the algorithm, or an unsupported signature algorithm, counts as no match.
        try {
            cert.verify(elementCert.getPublicKey());
            isCert = true;
        } catch (Exception e) {
            // cert was not signed with this certificate's key
        }

        return isCert;
    }
}
