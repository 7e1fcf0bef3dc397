/*
 * Stand-in for a secret key held on a PKCS#11 token, a device that is not
 * here: a plain secret key whose rm() removes it from the token, after
 * which it holds no key material.
 */
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {
    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] material;

    public P11Key(String algorithm, byte[] material) {
        this.algorithm = algorithm;
        this.material = material.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return material == null ? null : material.clone();
    }

    public void rm() {
        if (material != null) {
            Arrays.fill(material, (byte) 0);
            material = null;
        }
    }
}
