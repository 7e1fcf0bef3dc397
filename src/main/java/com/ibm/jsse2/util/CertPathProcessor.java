/*
 * Declares what a certificate-chain processor supplies: its trusted certificates and a builder
 * that extends a chain from its first certificate to one of them. The builder uses the extra
 * certificates and algorithm constraints it is given, and reports failure as a
 * CertificateException. validationDate is package-visible so code in this package can fix the time
 * of validation.
 */
package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Validates certificate chains of one type and variant against a set of
 * trusted certificates.
 */
public abstract class CertPathProcessor
{
    /** The time to validate at; null validates at the current time. */
    Date validationDate;

    CertPathProcessor(String type, String variant)
    {
    }

    public abstract Collection getTrustedCertificates();

    /**
     * Builds and validates a chain from its first certificate to a trusted
     * one, using otherCerts for the certificates between.
     */
    abstract X509Certificate[] crlBuildChain(X509Certificate[] chain,
      Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints,
      Object parameter) throws CertificateException;
}
