/*
 * Describes a bulk cipher by its JCE transformation, IV size and mode. On construction it records
 * whether the JCE can supply the transformation, by asking CryptoUtil for an instance and catching
 * the failure. NULL_BULK_CIPHER has a null transformation and is always allowed.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

/**
 * The parts of a cipher suite that the record layer uses.
 */
final class CipherSuite {

    /** The bulk cipher of no encryption. */
    static final BulkCipher NULL_BULK_CIPHER = new BulkCipher(null, 0, false);

    /**
     * Never instantiated; it only holds the nested type and the constant.
     */
    private CipherSuite() {
    }

    /**
     * A bulk cipher: its JCE transformation, its IV size, whether it is a
     * block cipher in CBC mode, and whether this JCE supplies it.
     */
    static final class BulkCipher {
        final String transformation;
        final int ivSize;
        final boolean cbcMode;
        final boolean allowed;

        BulkCipher(String transformation, int ivSize, boolean cbcMode) {
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.cbcMode = cbcMode;
            // Checked once, when the object is built; a provider added later leaves the field
            // unchanged.
            this.allowed = transformation == null || isSupplied(transformation);
        }

        private static boolean isSupplied(String transformation) {
            try {
                // The returned cipher is discarded; only whether getInstance throws matters.
                CryptoUtil.getCipher(transformation);
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return String.valueOf(transformation);
        }
    }
}
