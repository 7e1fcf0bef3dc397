/*
 * Feeds InputRecord byte streams and checks the outcome: plain TLS records, malformed and
 * cut-short ones, SSLv2-form ClientHellos rewritten as TLS handshake records, records protected by
 * RecordFixtures.seal, and how read content is added to the handshake hash. Most cases go through
 * read, which attaches a fresh HandshakeHash and reads one record. Others use readFails, which
 * returns the exception a read throws.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordFixtures.AES_CBC;
import static com.ibm.jsse2.RecordFixtures.RC4;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class InputRecordTest {

    /** Shows the header of the record it holds. */
    private static final class PeekingRecord extends InputRecord {
        /**
         * buf is InputRecord's own buffer. Its first five bytes are the header of the record last
         * read; for an SSLv2 hello, that is the TLS header built in its place.
         */
        byte[] header() {
            return Arrays.copyOf(buf, 5);
        }
    }

    private static InputRecord read(byte[] wire) throws Exception {
        InputRecord in = new InputRecord();
        // Attached so tests can see through getHandshakeHash what the record added.
        in.setHandshakeHash(new HandshakeHash());
        in.readRecord(new ByteArrayInputStream(wire), null);
        return in;
    }

    private static Exception readFails(byte[] wire) {
        try {
            read(wire);
        } catch (Exception e) {
            return e;
        }
        // Reached only when the read returned normally, so a record that should be refused fails
        // the test.
        throw new AssertionError("record was accepted");
    }


    @Test
    public void readsRecordsFromAStream() throws Exception {
        InputRecord in = new InputRecord();
        ByteArrayInputStream stream = new ByteArrayInputStream(
                bytes(23, 3, 3, 0, 3, 'a', 'b', 'c', 21, 3, 0, 0, 2, 1, 0));
        in.readRecord(stream, null);
        assertEquals(23, in.getContentType());
        assertEquals(3, in.available());
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), content(in));
        in.readRecord(stream, null);
        assertEquals(21, in.getContentType());
        assertArrayEquals(bytes(1, 0), content(in));
    }

    @Test
    public void refusesVersionsOutsideTheRangeAndOverlongRecords() {
        // Version 2.0 gives an SSLException that is not an SSLProtocolException, and 4.0 is
        // refused too. Length 0x8215, i.e. 33301, is too long and gives SSLProtocolException.
        Exception old = readFails(bytes(22, 2, 0, 0, 1, 0));
        assertTrue(old instanceof SSLException && !(old instanceof SSLProtocolException));
        assertTrue(readFails(bytes(22, 4, 0, 0, 1, 0)) instanceof SSLException);
        assertTrue(readFails(bytes(23, 3, 3, 0x82, 0x15)) instanceof SSLProtocolException);
    }

    @Test
    public void failsAtEndOfStreamBeforeOrInsideARecord() {
        // An empty stream and a 3-byte header both give EOFException. A body shorter than its
        // stated length, 4 of 10 bytes, gives an SSLException caused by BufferUnderflowException.
        assertTrue(readFails(new byte[0]) instanceof EOFException);
        assertTrue(readFails(bytes(23, 3, 3)) instanceof EOFException);
        Exception inside = readFails(bytes(23, 3, 3, 0, 10, 1, 2, 3, 4));
        assertTrue(inside instanceof SSLException);
        assertTrue(inside.getCause() instanceof BufferUnderflowException);
    }


    @Test
    public void convertsAnSslv2ClientHelloBackToTheClientHelloThatWasSent() throws Exception {
        // Every random byte is 0x5A and there are three suites. sslv2HelloRecord makes the writer
        // send this hello in SSLv2 form.
        byte[] hello = clientHello(0x5A, 0x0004, 0x002F, 0x000A);
        HandshakeHash sent = new HandshakeHash();
        SSLOutputRecord out = sslv2HelloRecord(sent);
        out.write(hello);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.flushRecord(wire, false, null);

        PeekingRecord in = new PeekingRecord();
        HandshakeHash received = new HandshakeHash();
        in.setHandshakeHash(received);
        in.readRecord(new ByteArrayInputStream(wire.toByteArray()), null);

        // The reader rebuilds a TLS 1.0 handshake header. 49 is the hello's length: 4 header, 2
        // version, 32 random, 1 session id length, 2 list length, 6 for three suites, 2
        // compression.
        assertArrayEquals(bytes(22, 3, 1, 0, 49), in.header());
        assertArrayEquals(hello, content(in));
        byte[] v2 = wire.toByteArray();
        // The reader hashes the SSLv2 message without its 2-byte length header, the same bytes the
        // writer hashed, so the two handshake hashes agree.
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), received.toByteArray());
        assertArrayEquals(sent.toByteArray(), received.toByteArray());
    }

    @Test
    public void padsAShortChallengeAndKeepsTheSessionIdAndOnlyV3Suites() throws Exception {
        // cipher specs: one SSLv2-only, one V3; a 2-byte session id; a 16-byte challenge
        byte[] body = new byte[6 + 6 + 2 + 16];
        // Lengths first: 6 bytes of cipher specs, 2 of session id, 16 of challenge. Then one
        // 3-byte spec with a nonzero first byte, one with a zero first byte, and the session id.
        System.arraycopy(bytes(0, 6, 0, 2, 0, 16, 0x07, 0x00, 0xC0, 0x00, 0x00, 0x35, 0xAB, 0xCD), 0, body, 0, 14);
        Arrays.fill(body, 14, 30, (byte) 0x11);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // SSLv2 header: high bit set, length body+3 = 33, message type 1, version 3.2.
        wire.write(bytes(0x80, body.length + 3, 1, 3, 2));
        wire.write(body);
        InputRecord in = read(wire.toByteArray());
        assertEquals(22, in.getContentType());

        byte[] hello = content(in);
        // The rebuilt ClientHello keeps version 3.2. Length 43 = 2 version + 32 random + 3 session
        // id + 4 suite list + 2 compression.
        assertArrayEquals(bytes(1, 0, 0, 43, 3, 2), Arrays.copyOf(hello, 6));
        byte[] random = new byte[32];
        // The 16-byte challenge fills the end of the 32-byte random, with zeros in front.
        Arrays.fill(random, 16, 32, (byte) 0x11);
        assertArrayEquals(random, Arrays.copyOfRange(hello, 6, 38));
        // Only the spec whose first byte is zero becomes a 2-byte suite; the other spec is
        // dropped.
        assertArrayEquals(bytes(2, 0xAB, 0xCD, 0, 2, 0x00, 0x35, 1, 0), Arrays.copyOfRange(hello, 38, hello.length));
    }

    @Test
    public void refusesAnSsl20HelloAndAnSslv2Error() {
        // Refused: a v2 hello with version 0.2, a v2 message of type 4, and text that is no
        // record.
        assertTrue(readFails(bytes(0x80, 12, 1, 0, 2, 0, 3, 0, 0, 0, 0, 1, 0, 0)) instanceof SSLException);
        assertTrue(readFails(bytes(0x80, 3, 4, 0, 1)) instanceof SSLException);
        assertTrue(readFails("GET / HTTP/1.0".getBytes(StandardCharsets.US_ASCII)) instanceof SSLException);
    }


    @Test
    public void opensProtectedRecords() throws Exception {
        byte[] text = "protected content".getBytes(StandardCharsets.US_ASCII);
        // Every version is paired with every bulk cipher. SSL 3.0 uses SHA-1 with the hand-built
        // MAC; the others use HMAC-SHA256.
        ProtocolVersion[] versions = { ProtocolVersion.TLS_1_2, ProtocolVersion.TLS_1_0, ProtocolVersion.SSL_3 };
        for (ProtocolVersion version : versions) {
            for (CipherSuite.BulkCipher bulk : new CipherSuite.BulkCipher[] { AES_CBC, RC4,
                    CipherSuite.NULL_BULK_CIPHER }) {
                String hash = version == ProtocolVersion.SSL_3 ? "SHA-1" : "SHA-256";
                // seal and open use separate CipherBox and TlsCipher instances, so each side
                // starts at sequence number zero.
                byte[] wire = seal(version, 23, text, mac(version, hash), cipher(version, bulk, true));
                InputRecord in = open(wire, mac(version, hash), cipher(version, bulk, false));
                assertArrayEquals(version + " " + bulk, text, content(in));
            }
        }
    }

    @Test
    public void aChangedByteFailsTheMac() throws Exception {
        ProtocolVersion tls12 = ProtocolVersion.TLS_1_2;
        byte[] text = new byte[40];
        for (CipherSuite.BulkCipher bulk : new CipherSuite.BulkCipher[] { AES_CBC, RC4,
                CipherSuite.NULL_BULK_CIPHER }) {
            byte[] wire = seal(tls12, 23, text, mac(tls12, "SHA-256"), cipher(tls12, bulk, true));
            wire[5 + 3] ^= 1; // the explicit IV for CBC, the content for the others
            try {
                // Every bulk cipher reports the changed byte as a BadPaddingException, the same
                // type as a padding failure.
                open(wire, mac(tls12, "SHA-256"), cipher(tls12, bulk, false));
                fail(bulk.toString());
            } catch (BadPaddingException expected) {
                // refused
            }
        }
    }

    @Test
    public void aRecordTooShortForTheMacFails() throws Exception {
        ProtocolVersion tls10 = ProtocolVersion.TLS_1_0;
        // A 16-byte body is one AES block, shorter than the 32-byte HMAC-SHA256, so no MAC fits
        // and decryption must fail.
        byte[] shortRecord = new byte[5 + 16];
        System.arraycopy(bytes(23, 3, 1, 0, 16), 0, shortRecord, 0, 5);
        try {
            open(shortRecord, mac(tls10, "SHA-256"), cipher(tls10, AES_CBC, false));
            fail();
        } catch (BadPaddingException expected) {
            // refused
        }
    }


    @Test
    public void hashesReadBytesOnceAndAdvancedBytesNever() throws Exception {
        // A 10-byte handshake record whose content is 0 to 9.
        InputRecord in = read(bytes(22, 3, 3, 0, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        // Reading 4 bytes makes them pending; two hashPending calls must add them only once.
        in.read(new byte[4], 0, 4);
        in.hashPending();
        in.hashPending();
        assertArrayEquals(bytes(0, 1, 2, 3), in.getHandshakeHash().toByteArray());
        // advance skips 4, 5 and 6 without adding them to the hash.
        in.advance(3);

        InputRecord other = read(bytes(22, 3, 3, 0, 3, 10, 11, 12));
        // append moves the other record's unread content into this one, leaving the other empty.
        in.append(other);
        assertEquals(0, other.available());
        assertArrayEquals(bytes(7, 8, 9, 10, 11, 12), content(in));
        // Only bytes read since the last hashPending are added, 7 to 12; the skipped 4 to 6 never
        // are.
        in.hashPending();
        assertArrayEquals(bytes(0, 1, 2, 3, 7, 8, 9, 10, 11, 12), in.getHandshakeHash().toByteArray());
    }
}
