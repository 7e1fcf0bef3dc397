/*
 * The exception type for a chain that fails validation, with or without a cause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * A certificate chain that failed validation.
 */
class ValidatorException extends CertificateException
{
    /**
     * Fixed because the class declares no fields of its own to serialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A message for the case where no chain reaches a trusted certificate.
     */
    static final String NO_TRUST_ANCHOR = "No trusted certificate found";

    ValidatorException(String msg)
    {
        super(msg);
    }

    ValidatorException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
