/*
 * Builds the MACs, ciphers and records the record tests share. seal writes one record in the
 * program's order: content, then MAC, then encryption in place, then flush. open reads and
 * decrypts one record. Fresh instances give each side sequence number zero. clientHello and bytes
 * build wire bytes from plain ints.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Keys, ciphers and MACs for the tests, and records sealed and opened with them. */
final class RecordFixtures {
    /**
     * 16-byte IV, CBC mode.
     */
    static final CipherSuite.BulkCipher AES_CBC = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, true);
    /**
     * A stream cipher, so no IV and no CBC.
     */
    static final CipherSuite.BulkCipher RC4 = new CipherSuite.BulkCipher("RC4", 0, false);

    private RecordFixtures() {
    }

    static CipherBox mac(ProtocolVersion version, String hash) throws GeneralSecurityException {
        // The 8 key bytes are the HMAC key for TLS; the SSL 3.0 path reads them through getEncoded
        // as its MAC secret.
        return new CipherBox(version, hash, new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "HmacSHA256"));
    }

    /** A cipher with an all-zero key; before TLS 1.1 a CBC cipher gets an all-zero IV. */
    static TlsCipher cipher(ProtocolVersion version, CipherSuite.BulkCipher bulk, boolean encrypt)
            throws GeneralSecurityException {
        // From TLS 1.1 each CBC record carries its own IV, so none is passed.
        IvParameterSpec iv = bulk.cbcMode && version.compareTo(ProtocolVersion.TLS_1_1) < 0
                ? new IvParameterSpec(new byte[16]) : null;
        // RC4 gets an RC4 key spec; every other cipher, the null one included, gets an AES key
        // spec.
        return TlsCipher.getInstance(version, bulk, new SecretKeySpec(new byte[16], bulk == RC4 ? "RC4" : "AES"),
                iv, null, encrypt);
    }

    /** Writes one record as the program does: MAC, encryption in place, header and body. */
    static byte[] seal(ProtocolVersion version, int type, byte[] content, CipherBox box, TlsCipher cipher)
            throws IOException {
        SSLOutputRecord out = new SSLOutputRecord((byte) type);
        out.setVersion(version);
        // Handshake records (type 22) get a HandshakeHash to write their content into.
        if (type == 22) {
            out.setHandshakeHash(new HandshakeHash());
        }
        out.write(content);
        out.writeEncrypted(box);
        out.encryptInPlace(cipher);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // false and null flush the record at once, with nothing held from earlier.
        out.flushRecord(wire, false, null);
        return wire.toByteArray();
    }

    /** Reads one record from the bytes and decrypts it. */
    static InputRecord open(byte[] wire, CipherBox box, TlsCipher cipher) throws Exception {
        InputRecord in = new InputRecord();
        in.readRecord(new ByteArrayInputStream(wire), null);
        in.decrypt(box, cipher);
        return in;
    }

    static byte[] content(InputRecord in) {
        byte[] content = new byte[in.available()];
        in.read(content, 0, content.length);
        return content;
    }

    /** A TLS 1.0 handshake record whose first ClientHello goes out in SSLv2 form. */
    static SSLOutputRecord sslv2HelloRecord(HandshakeHash handshakeHash) {
        SSLOutputRecord out = new SSLOutputRecord((byte) 22);
        out.setVersion(ProtocolVersion.TLS_1_0);
        // Expecting SSL 2.0 makes the next ClientHello go out in SSLv2 form.
        out.setExpectedVersion(ProtocolVersion.SSL_2);
        out.setHandshakeHash(handshakeHash);
        return out;
    }

    /** A TLS 1.0 ClientHello message with an empty session id, a random of one repeated byte and these suites. */
    static byte[] clientHello(int randomByte, int... suites) {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(1);
        // After type 1, a 3-byte length of 39 plus 2 per suite: 2 version + 32 random + 1 session
        // id length + 2 list length + 2 compression; then version 3.1.
        hello.write(bytes(0, 0, 39 + 2 * suites.length, 3, 1), 0, 5);
        for (int i = 0; i < 32; i++) {
            hello.write(randomByte);
        }
        // A zero session id length, then the 2-byte length of the suite list.
        hello.write(bytes(0, 0, 2 * suites.length), 0, 3);
        for (int suite : suites) {
            hello.write(bytes(suite >> 8, suite), 0, 2);
        }
        // One compression method, 0.
        hello.write(bytes(1, 0), 0, 2);
        return hello.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Casting keeps only the low 8 bits, so 0x80 to 0xFF become negative bytes and e.g.
            // 0x0304 gives 4.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
