/*
 * Stand-in for the platform's GCM parameters, which no registry serves:
 * the tag length and the IV go to the JDK's GCMParameterSpec, and setAAD
 * carries the additional authenticated data.
 */
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {
    private byte[] aad;

    public GCMParameterSpec(int tagLengthInBits, byte[] iv) {
        super(tagLengthInBits, iv);
    }

    public void setAAD(byte[] src, int offset, int len) {
        aad = Arrays.copyOfRange(src, offset, offset + len);
    }
}
