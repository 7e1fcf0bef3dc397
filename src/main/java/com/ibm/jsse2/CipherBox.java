/*
 * Computes the MAC of each record for one direction. The constructor picks a JCE Mac for TLS or a
 * MessageDigest for the hand-built SSL 3.0 construction. Each instance owns a SequenceNumber that
 * starts at zero and advances after every compute that is not simulated. Sender and receiver must
 * therefore MAC the same records in the same order, and one instance must not serve both
 * directions.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of one direction of a connection. For TLS it is the HMAC of
 * sequence number, type, version, length and fragment (RFC 5246 6.2.3.1);
 * for SSL 3.0 the SSL 3.0 MAC (RFC 6101 5.2.3.1). A null hash gives no MAC.
 */
final class CipherBox {
    private final String hash;
    private final ProtocolVersion protocolVersion;
    private final SecretKey macKey;
    private final Mac mac;
    private final MessageDigest digest;
    private final SequenceNumber sequenceNumber = new SequenceNumber();

    CipherBox(ProtocolVersion protocolVersion, String hash, SecretKey macKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.hash = hash;
        this.protocolVersion = protocolVersion;
        this.macKey = macKey;
        // SSL 3.0 gets a plain digest and builds its MAC in compute. A null hash leaves both
        // fields null, which getMacLength reports as 0.
        if (hash == null || protocolVersion.code == ProtocolVersion.SSL_3.code) {
            mac = null;
            digest = hash == null ? null : MessageDigest.getInstance(hash);
        } else {
            // The JCE name is the hash name without hyphens, e.g. "SHA-256" gives "HmacSHA256".
            mac = Mac.getInstance("Hmac" + hash.replace("-", ""));
            mac.init(macKey);
            digest = null;
        }
    }

    /**
     * Returns the length of the MAC, 0 where there is none.
     */
    int getMacLength() {
        if (mac != null) {
            return mac.getMacLength();
        }
        return digest == null ? 0 : digest.getDigestLength();
    }

    /**
     * Returns the block length of the MAC's hash.
     */
    int getBlockLength() {
        // Only the name "SHA-384" gives 128-byte blocks; every other name gives 64.
        return "SHA-384".equals(hash) ? 128 : 64;
    }

    /**
     * Returns the least padding that the MAC's hash appends.
     */
    int getMinimalPaddingLength() {
        // One padding byte plus the length field the hash appends: 16 bytes for SHA-384 (17), 8
        // otherwise (9).
        return "SHA-384".equals(hash) ? 17 : 9;
    }

    byte[] compute(byte type, byte[] buf, int offset, int len, boolean isSimulated) {
        return compute(type, ByteBuffer.wrap(buf, offset, len), isSimulated);
    }

    /**
     * Computes the MAC of a record of this type over the bytes from the
     * buffer's position to its limit. The sequence number advances unless
     * the computation is only simulated, to keep the timing even.
     */
    byte[] compute(byte type, ByteBuffer bb, boolean isSimulated) {
        byte[] result;
        if (mac != null) {
            // 13 bytes: 8 of sequence number, 1 of type, 2 of version, 2 of length. The length is
            // the bytes remaining, e.g. 2 for "hi". Mac.update then consumes bb, leaving its
            // position at its limit.
            ByteBuffer header = ByteBuffer.allocate(13).put(sequenceNumber.toBytes()).put(type)
                    .put(protocolVersion.major).put(protocolVersion.minor)
                    .putShort((short) bb.remaining());
            mac.update(header.array());
            mac.update(bb);
            result = mac.doFinal();
        } else {
            // The SSL 3.0 header carries no version, hence 11 bytes.
            ByteBuffer header = ByteBuffer.allocate(11).put(sequenceNumber.toBytes()).put(type)
                    .putShort((short) bb.remaining());
            byte[] secret = macKey.getEncoded();
            // A 16-byte digest takes 48 pad bytes and any other 40, as the SSL 3.0 MAC sets for
            // MD5 and SHA-1.
            int padLength = digest.getDigestLength() == 16 ? 48 : 40;
            byte[] pad = new byte[padLength];
            Arrays.fill(pad, (byte) 0x36);
            digest.update(secret);
            digest.update(pad);
            digest.update(header.array());
            digest.update(bb);
            byte[] inner = digest.digest();
            // digest() has already reset the digest, so the outer pass starts fresh with the
            // secret, the pad refilled with 0x5c, and the inner hash.
            Arrays.fill(pad, (byte) 0x5c);
            digest.update(secret);
            digest.update(pad);
            result = digest.digest(inner);
        }
        if (!isSimulated) {
            sequenceNumber.increment();
        }
        return result;
    }
}
