/*
 * Tests SSLInputRecord's ByteBuffer path: readRecordLength sizes the next record from either
 * header form, unwrap takes it from the buffer, and decryptRecord decrypts it and checks its MAC.
 * The tests also cover refused input: text that is no record, a changed byte, and a body too short
 * for the MAC.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordFixtures.AES_CBC;
import static com.ibm.jsse2.RecordFixtures.bytes;
import static com.ibm.jsse2.RecordFixtures.cipher;
import static com.ibm.jsse2.RecordFixtures.content;
import static com.ibm.jsse2.RecordFixtures.mac;
import static com.ibm.jsse2.RecordFixtures.seal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

import org.junit.Test;

public class SSLInputRecordTest {
    private static final ProtocolVersion TLS12 = ProtocolVersion.TLS_1_2;

    @Test
    public void readsProtectedRecordsFromAByteBuffer() throws Exception {
        CipherBox sendMac = mac(TLS12, "SHA-256");
        TlsCipher send = cipher(TLS12, AES_CBC, true);
        // Both records use one box and cipher, so they carry sequence numbers 0 and 1, and the
        // receiving side must read them in that order.
        byte[] handshake = seal(TLS12, 22, bytes(14, 0, 0, 0), sendMac, send);
        byte[] data = seal(TLS12, 23, "data".getBytes(StandardCharsets.US_ASCII), sendMac, send);
        ByteBuffer bb = ByteBuffer.allocate(handshake.length + data.length);
        bb.put(handshake).put(data).flip();

        // No engine is given.
        SSLInputRecord in = new SSLInputRecord(null);
        CipherBox box = mac(TLS12, "SHA-256");
        TlsCipher receive = cipher(TLS12, AES_CBC, false);
        // Returns the full length of the next record, header included, before unwrap takes it from
        // bb.
        assertEquals(handshake.length, in.readRecordLength(bb));
        // The handshake content stays in the record for read, so the returned buffer is empty.
        // Application data comes back in the returned buffer instead.
        assertEquals(0, in.decryptRecord(box, receive, in.unwrap(bb)).remaining());
        assertArrayEquals(bytes(14, 0, 0, 0), content(in));

        assertEquals(data.length, in.readRecordLength(bb));
        ByteBuffer plain = in.decryptRecord(box, receive, in.unwrap(bb));
        byte[] received = new byte[plain.remaining()];
        plain.get(received);
        assertArrayEquals("data".getBytes(StandardCharsets.US_ASCII), received);
        assertFalse(bb.hasRemaining());
    }

    @Test
    public void recordLengthFromEitherHeader() throws SSLException {
        SSLInputRecord in = new SSLInputRecord(null);
        // Four bytes are too few for a header, so the length is unknown: -1.
        assertEquals(-1, in.readRecordLength(ByteBuffer.wrap(bytes(22, 3, 3, 0))));
        // A high bit in the first byte marks a 2-byte SSLv2 header: 0x0102 bytes plus the 2 header
        // bytes.
        assertEquals(0x0102 + 2, in.readRecordLength(ByteBuffer.wrap(bytes(0x81, 0x02, 1, 3, 1))));
        try {
            in.readRecordLength(ByteBuffer.wrap("GET / HTTP/1.0".getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (SSLException expected) {
            // no SSL/TLS
        }
    }

    @Test
    public void aChangedByteOrAShortRecordFailsInABuffer() throws Exception {
        byte[] changed = seal(TLS12, 23, new byte[20], mac(TLS12, "SHA-256"), cipher(TLS12, AES_CBC, true));
        // Flips a bit in the first cipher block after the header.
        changed[5 + 2] ^= 1;
        // 32 bytes, the explicit IV and one block, are too few to hold the 32-byte MAC.
        byte[] tooShort = new byte[5 + 32];
        System.arraycopy(bytes(23, 3, 3, 0, 32), 0, tooShort, 0, 5);
        for (byte[] wire : new byte[][] { changed, tooShort }) {
            SSLInputRecord in = new SSLInputRecord(null);
            in.started = true;
            try {
                in.decryptRecord(mac(TLS12, "SHA-256"), cipher(TLS12, AES_CBC, false), in.unwrap(ByteBuffer.wrap(wire)));
                fail();
            } catch (BadPaddingException expected) {
                // refused
            }
        }
    }
}
