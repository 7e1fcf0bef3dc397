/*
 * Stand-in for the platform's algorithm checker, which no registry serves:
 * refuses a certificate whose signature algorithm or public key the
 * constraints do not permit for signatures.
 */
package com.ibm.security.cert;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.CryptoPrimitive;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class AlgorithmChecker extends PKIXCertPathChecker {
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        X509Certificate x509 = (X509Certificate) cert;
        if (!constraints.permits(SIGNATURE, x509.getSigAlgName(), null)
                || !constraints.permits(SIGNATURE, x509.getPublicKey())) {
            throw new CertPathValidatorException("Algorithm constraints check failed: "
                    + x509.getSigAlgName());
        }
    }
}
