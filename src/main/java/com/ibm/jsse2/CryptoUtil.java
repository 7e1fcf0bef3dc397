/*
 * Gives the record layer its Cipher and SecureRandom instances through one place, straight from
 * the JCE.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Ciphers and random numbers from the JCE.
 */
final class CryptoUtil {

    private CryptoUtil() {
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        // Each call builds a new SecureRandom instead of sharing one.
        return new SecureRandom();
    }
}
