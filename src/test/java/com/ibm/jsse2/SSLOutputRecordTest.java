/*
 * Checks what SSLOutputRecord writes: the layout of protected records, the TLS MAC bytes, the
 * handshake hash, records held back and sent ahead of the next one, a record gathered into several
 * buffers, and the SSLv2 form of the first ClientHello. Each record is checked by rebuilding the
 * expected bytes or by reading them back with RecordFixtures.open.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordFixtures.AES_CBC;
import static com.ibm.jsse2.RecordFixtures.bytes;
import static com.ibm.jsse2.RecordFixtures.cipher;
import static com.ibm.jsse2.RecordFixtures.clientHello;
import static com.ibm.jsse2.RecordFixtures.content;
import static com.ibm.jsse2.RecordFixtures.mac;
import static com.ibm.jsse2.RecordFixtures.open;
import static com.ibm.jsse2.RecordFixtures.seal;
import static com.ibm.jsse2.RecordFixtures.sslv2HelloRecord;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SSLOutputRecordTest {
    private static final ProtocolVersion TLS12 = ProtocolVersion.TLS_1_2;


    @Test
    public void writesAProtectedHandshakeRecordAndHashesItsBytes() throws Exception {
        // A handshake message of type 20 with a 2-byte body, 7 and 7.
        byte[] message = bytes(20, 0, 0, 2, 7, 7);
        SSLOutputRecord out = new SSLOutputRecord((byte) 22);
        out.setVersion(TLS12);
        HandshakeHash hash = new HandshakeHash();
        out.setHandshakeHash(hash);
        out.write(message);
        out.writeEncrypted(mac(TLS12, "SHA-256"));
        out.encryptInPlace(cipher(TLS12, AES_CBC, true));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.flushRecord(wire, false, null);

        // The hash holds the plaintext message, not the protected bytes.
        assertArrayEquals(message, hash.toByteArray());
        byte[] record = wire.toByteArray();
        // explicit IV, 6 bytes of message, 32 of MAC, padded to 48
        assertArrayEquals(bytes(22, 3, 3, 0, 64), Arrays.copyOf(record, 5));
        assertArrayEquals(message, content(open(record, mac(TLS12, "SHA-256"), cipher(TLS12, AES_CBC, false))));
        // flushRecord leaves the record empty for the next message.
        assertTrue(out.isEmpty());
    }

    @Test
    public void appendsTheTlsMacOfSequenceNumberTypeVersionLengthAndFragment() throws Exception {
        byte[] text = bytes('h', 'i');
        CipherBox box = mac(TLS12, "SHA-256");
        // The null cipher leaves the MAC readable. box is shared, so the second record carries
        // sequence number 1.
        byte[] first = seal(TLS12, 23, text, box, TlsCipher.nullCipher);
        byte[] second = seal(TLS12, 23, text, box, TlsCipher.nullCipher);

        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(bytes(1, 2, 3, 4, 5, 6, 7, 8), "HmacSHA256"));
        // The MAC input: sequence number 1, type 23, version 3.3, length 2, then the fragment.
        hmac.update(bytes(0, 0, 0, 0, 0, 0, 0, 1, 23, 3, 3, 0, 2, 'h', 'i'));
        // 34 = 2 bytes of text + 32 of HMAC-SHA256.
        assertArrayEquals(bytes(23, 3, 3, 0, 34), Arrays.copyOf(second, 5));
        assertArrayEquals(text, Arrays.copyOfRange(second, 5, 7));
        assertArrayEquals(hmac.doFinal(), Arrays.copyOfRange(second, 7, second.length));
        // A different sequence number changes only the MAC bytes, not the length.
        assertEquals(first.length, second.length);
    }

    @Test
    public void aRecordHeldInPrecedingGoesOutInFrontOfTheNext() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ByteArrayOutputStream preceding = new ByteArrayOutputStream();
        SSLOutputRecord alert = new SSLOutputRecord((byte) 21);
        alert.setVersion(TLS12);
        alert.write(bytes(1, 0));
        // With true, the record is held in preceding instead of being written, so wire stays
        // empty.
        alert.flushRecord(wire, true, preceding);
        assertEquals(0, wire.size());
        assertArrayEquals(bytes(21, 3, 3, 0, 2, 1, 0), preceding.toByteArray());

        SSLOutputRecord data = new SSLOutputRecord((byte) 23);
        data.setVersion(TLS12);
        data.write(bytes(9));
        // Flushing the next record writes the held one first and empties preceding.
        data.flushRecord(wire, false, preceding);
        assertArrayEquals(bytes(21, 3, 3, 0, 2, 1, 0, 23, 3, 3, 0, 1, 9), wire.toByteArray());
        assertEquals(0, preceding.size());
    }


    @Test
    public void gathersOneRecordIntoSeveralBuffers() throws Exception {
        SSLOutputRecord out = new SSLOutputRecord((byte) 23);
        out.setVersion(TLS12);
        out.write(bytes(1, 2, 3, 4, 5));
        ByteBuffer first = ByteBuffer.allocate(4);
        ByteBuffer second = ByteBuffer.allocate(20);
        second.position(2);
        // The 5-byte header and 5 content bytes are spread over the buffers from their positions:
        // 4 into first, 6 into second from position 2, 10 in all.
        assertEquals(10, out.gatherInto(new ByteBuffer[] { first, second }));
        assertArrayEquals(bytes(23, 3, 3, 0), first.array());
        // second is left ready to read: position back at 2, limit at 8.
        assertEquals(2, second.position());
        assertEquals(8, second.limit());
        assertArrayEquals(bytes(5, 1, 2, 3, 4, 5), Arrays.copyOfRange(second.array(), 2, 8));

        out.write(bytes(1, 2, 3, 4, 5));
        try {
            // 9 bytes of room for 10 gives an IOException caused by BufferOverflowException.
            out.gatherInto(new ByteBuffer[] { ByteBuffer.allocate(4), ByteBuffer.allocate(5) });
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof BufferOverflowException);
        }
    }


    @Test
    public void sendsTheFirstClientHelloInSslv2Form() throws Exception {
        byte[] hello = clientHello(0x33, 0x0003, 0x002F, 0x0009, 0x0006);
        HandshakeHash hash = new HandshakeHash();
        SSLOutputRecord out = sslv2HelloRecord(hash);
        out.write(hello);
        // A CipherBox with a null hash adds no MAC.
        out.writeEncrypted(mac(ProtocolVersion.TLS_1_0, null));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.flushRecord(wire, false, null);

        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        // SSLv2 header: length 62 with the high bit set, type 1, version 3.1. Then lengths of 21
        // for specs (seven of 3 bytes), 0 for session id and 32 for challenge.
        v2.write(bytes(0x80, 9 + 21 + 32, 1, 3, 1, 0, 21, 0, 0, 0, 32));
        // Each TLS suite becomes a spec with a zero first byte. For some, the writer adds after it
        // a spec whose first byte is nonzero, so four suites make seven specs.
        v2.write(bytes(0, 0x00, 0x03, 0x02, 0x00, 0x80, 0, 0x00, 0x2F, 0, 0x00, 0x09, 0x06, 0x00, 0x40,
                0, 0x00, 0x06, 0x04, 0x00, 0x80));
        // The challenge is the hello's whole 32-byte random, bytes 6 to 37.
        v2.write(Arrays.copyOfRange(hello, 6, 38));
        assertArrayEquals(v2.toByteArray(), wire.toByteArray());
        // The hash gets the SSLv2 message without its 2-byte header.
        assertArrayEquals(Arrays.copyOfRange(v2.toByteArray(), 2, v2.size()), hash.toByteArray());

        // only the first ClientHello goes out in SSLv2 form
        out.write(hello);
        wire.reset();
        out.flushRecord(wire, false, null);
        assertEquals(22, wire.toByteArray()[0]);
    }
}
