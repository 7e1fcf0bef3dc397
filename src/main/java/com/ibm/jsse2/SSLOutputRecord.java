/*
 * Builds one outbound record in a growable byte array whose first 5 bytes are held back for the
 * header, so count is the header size plus the body written so far. Callers append body bytes
 * through the inherited write methods. For protected records, writeEncrypted then appends a MAC
 * and encryptInPlace encrypts the body. flushRecord or gatherInto fills in the header, emits the
 * record and resets for the next one. Handshake bytes are fed to the handshake hash as they are
 * flushed, tracked by flushedCount. When SSL_2 is expected, the first ClientHello is rewritten
 * into the 2-byte-header form before sending.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class SSLOutputRecord extends ByteArrayOutputStream implements Record {
    /**
     * Index in buf up to which bytes have been passed to the handshake hash; it starts at the
     * header end.
     */
    private int flushedCount;

    private HandshakeHash handshakeHash;

    private static final boolean assertionsOff;

    protected byte contentType;
    ProtocolVersion version = ProtocolVersion.DEFAULT_SERVER;

    /**
     * True until the first record is emitted; only while it is set can a ClientHello be rewritten.
     */
    private boolean helloPending;

    /**
     * Checked by isClientHello; only SSL_2 triggers the rewrite.
     */
    private ProtocolVersion expectedVersion = ProtocolVersion.DEFAULT_CLIENT;

    static final Debug debug;

    /**
     * Tables indexed by the second byte of a cipher suite code and read by writeCipherSuite; -1 in
     * shortIds means no extra entry.
     */
    private static int[] shortIds;
    private static int[] shortValues;

    private static final String[] messages;

    static {
        // Eleven passes, phase -1 through 9, each store one interned string in the next messages
        // slot. The phase 9 pass also sets assertionsOff, debug and the two cipher suite tables,
        // then leaves the loop.
        String[] decoded = new String[11];
        String[] messagesRef = decoded;
        int index = 0;
        String source = "";
        int phase = -1;
        decode:
        for (;;) {
            int previous = phase;
            String value = decodeString(decodeChars(source));
            switch (previous) {
                case 0:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 2;
                    source = "";
                    phase = 1;
                    break;
                case 1:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 3;
                    source = "";
                    phase = 2;
                    break;
                case 2:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 4;
                    source = "";
                    phase = 3;
                    break;
                case 3:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 5;
                    source = "";
                    phase = 4;
                    break;
                case 4:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 6;
                    source = "";
                    phase = 5;
                    break;
                case 5:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 7;
                    source = "";
                    phase = 6;
                    break;
                case 6:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 8;
                    source = "";
                    phase = 7;
                    break;
                case 7:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 9;
                    source = "";
                    phase = 8;
                    break;
                case 8:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 10;
                    source = "";
                    phase = 9;
                    break;
                case 9:
                    messagesRef[index] = value;
                    messages = messagesRef;
                    assertionsOff = !SSLOutputRecord.class.desiredAssertionStatus();
                    debug = Debug.getInstance(decodeString(decodeChars("")));
                    shortIds = new int[] { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
                    shortValues = new int[] { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };
                    break decode;
                default:
                    messagesRef[index] = value;
                    messagesRef = decoded;
                    index = 1;
                    source = "";
                    phase = 0;
                    break;
            }
        }

    }

    /**
     * count starts at 5 so body bytes written through the stream land after the reserved header.
     */
    SSLOutputRecord(byte type, int initialCapacity) {
        super(initialCapacity);
        helloPending = true;

        count = 5;

        contentType = type;
        flushedCount = count;
    }

    SSLOutputRecord(byte type) {
        this(type, initialSize(type));
    }

    /**
     * Types 20 and 21 get the smaller starting buffer and every other type the larger; the array
     * grows later when more room is needed.
     */
    private static int initialSize(byte type) {
        return (type == 20 || type == 21) ?
                539 : 16921;
    }

    synchronized void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    synchronized void setExpectedVersion(ProtocolVersion version) {
        expectedVersion = version;
    }

    /**
     * Discards the record but keeps the header reserved; the inherited reset alone would set count
     * to 0.
     */
    @Override
    public synchronized void reset() {
        super.reset();
        count = 5;
        flushedCount = count;
    }

    /**
     * Only type-22 records may carry a hash; with assertions enabled, any other type fails here.
     */
    void setHandshakeHash(HandshakeHash handshakeHash) {
        if (!assertionsOff && contentType != 22) {
            throw new AssertionError();
        }
        this.handshakeHash = handshakeHash;
    }

    /**
     * Feeds the body bytes written since the last call to the handshake hash; setHandshakeHash
     * must have been called first.
     */
    void flushPending() {
        int len = count - flushedCount;
        if (len > 0) {
            sendBytes(buf, flushedCount, len);
            flushedCount = count;
        }
    }

    private void sendBytes(byte[] ba, int offset, int len) {
        if (debug != null && Debug.isOn(messages[2])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(messages[0] + len);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();

                hd.encodeBuffer(new ByteArrayInputStream(ba, flushedCount, len), bao);
                System.out.println(bao.toString(messages[1]));

            } catch (IOException e) {
                // ignore as only for debug
            }
        }
        // Hashes from flushedCount, so callers pass flushedCount as the offset.
        handshakeHash.update(ba, flushedCount, len);
        flushedCount = count;
    }

    boolean isEmpty() {
        return count == 5;
    }

    /**
     * True only for a type-21 record with at least two body bytes whose second body byte, buf[6],
     * equals type.
     */
    boolean isAlert(byte type) {
        if (count <= 6 || contentType != 21) {
            return false;
        }
        return buf[6] == type;
    }

    /**
     * Handshake bytes are hashed first so the MAC appended below never reaches the hash. The MAC
     * covers the body from index 5 to count and is appended after it.
     */
    void writeEncrypted(CipherBox box) throws IOException {
        if (contentType == 22) {
            flushPending();
        }
        // nothing to append when the MAC length is zero
        if (box.getMacLength() != 0) {
            write(box.compute(contentType, buf, 5, count - 5, false));
        }
    }

    /**
     * The cipher returns the new body length, which can exceed the input when padding is added;
     * count becomes 5 plus that length.
     */
    void encryptInPlace(TlsCipher cipher) {
        // Pass the body, in place, to the cipher for encryption (overwriting the input)
        int pos = 5;
        int len = count - 5;
        pos += cipher.encryptInPlace(buf, pos, len, contentType);
        count = pos;
    }

    /**
     * Room left before the body reaches 2^14 bytes: a 1000-byte body leaves 15384.
     */
    final int remainingCapacity() {
        return 16384 - (count - 5);
    }

    private void ensureCapacity(int newcount) {
        if (newcount > buf.length) {
            buf = Arrays.copyOf(buf, newcount);
        }
    }

    final byte getContentType() {
        return contentType;
    }

    /**
     * Emits the record, or does nothing when it is empty. With flush set, the record is written
     * into preceding instead of out. Otherwise any bytes already in preceding are placed in front
     * of the record so both go out in one write, and preceding is emptied. The record is reset
     * afterwards.
     */
    void flushRecord(OutputStream out, boolean flush, ByteArrayOutputStream preceding)
            throws IOException {
        if (count == 5) {
            return;
        }

        int len = count - 5;
        if (len < 0) {
            throw new SSLException(messages[8] + len);
        }

        if (debug != null && (Debug.isOn(messages[5]) || Debug.isOn(messages[6]))) {
            if (debug == null || Debug.isOn(messages[5]) || getContentType() == 20) {
                System.out.println(Thread.currentThread().getName() + messages[3] + version
                        + " " + InputRecord.contentTypeName(getContentType()) + messages[7] + len);
            }
        }

        // For the rewrite, the body after the 4-byte handshake header (from index 9, len - 4
        // bytes) is copied out and buf is rebuilt from index 0. The hash then restarts from index
        // 2, covering the new message without its 2-byte header.
        if (helloPending && isClientHello()) {
            byte[] ba = new byte[len - 4];
            System.arraycopy(buf, 9, ba, 0, ba.length);

            buildHelloRecord(ba);
            handshakeHash.reset();
            flushedCount = 2;

            flushPending();
            if (debug != null && Debug.isOn(messages[5])) {
                System.out.println(Thread.currentThread().getName() + messages[4] + messages[7]
                        + (count - 2));
            }

        } else {
            // The body length is stored big-endian: 300 gives buf[3] = 1 and buf[4] = 44.
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte) (len >> 8);
            buf[4] = (byte) len;
        }

        helloPending = false;

        int bytesSkipped = 0;
        if (flush) {
            writeRecordBytes(preceding, buf, 0, count, bytesSkipped);
        } else {
            if (preceding != null && preceding.size() > 0) {
                int otherLen = preceding.size();
                ensureCapacity(count + otherLen);
                // The record shifts right by otherLen before preceding's bytes fill the gap;
                // bytesSkipped lets the debug dump leave them out.
                System.arraycopy(buf, 0, buf, otherLen, count);
                System.arraycopy(preceding.toByteArray(), 0, buf, 0, otherLen);
                count += otherLen;
                preceding.reset();
                bytesSkipped = otherLen;
            }
            writeRecordBytes(out, buf, 0, count, bytesSkipped);
        }
        reset();
    }

    /**
     * Copies the record into the destination buffers in order and returns its size, or 0 when it
     * is empty. If their combined remaining space is below count, the record is discarded and an
     * IOException caused by BufferOverflowException is thrown.
     */
    int gatherInto(ByteBuffer[] dest) throws IOException {
        if (count == 5) {
            return 0;
        }

        int len = count - 5;
        if (len < 0) {
            throw new SSLException(messages[8] + len);
        }

        if (debug != null && (Debug.isOn(messages[5]) || Debug.isOn(messages[6]))) {
            if (debug == null || Debug.isOn(messages[5]) || getContentType() == 20) {
                System.out.println(Thread.currentThread().getName() + messages[3] + version
                        + " " + InputRecord.contentTypeName(getContentType()) + messages[7] + len);
            }
        }

        if (helloPending && isClientHello()) {
            byte[] ba = new byte[len - 4];
            System.arraycopy(buf, 9, ba, 0, ba.length);

            buildHelloRecord(ba);
            handshakeHash.reset();
            flushedCount = 2;

            flushPending();
            if (debug != null && Debug.isOn(messages[5])) {
                System.out.println(Thread.currentThread().getName() + messages[4] + messages[7]
                        + (count - 2));
            }

        } else {
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte) (len >> 8);
            buf[4] = (byte) len;
        }

        helloPending = false;

        // Gather into the dests
        int capacity = 0;
        for (int i = 0; i < dest.length; i++) {
            capacity += dest[i].remaining();
        }
        if (capacity < count) {
            reset();
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }

        // Fills each buffer in turn: for count 100 and remaining space 60 and 80, the first takes
        // 60 bytes and the second 40.
        int cur = 0;
        int len2 = count;
        int ret = count;
        for (int i = 0; i < dest.length; i++) {
            int space = dest[i].remaining();
            int pos = dest[i].position();
            if (len2 > space) {
                dest[i].put(buf, cur, space);
                cur += space;
                len2 -= space;
            } else if (len2 > 0) {
                dest[i].put(buf, cur, len2);
                len2 = 0;
            }
            // Just want to flip the part we've written to, so need
            // to be a bit more careful than the obvious.
            dest[i].limit(dest[i].position());
            // A buffer that received no bytes ends with limit equal to position, so it reads as
            // empty.
            dest[i].position(pos);
        }

        reset();
        return ret;
    }

    /**
     * The debug dump skips the first precedingBytes bytes, so data placed in front of this record
     * is not shown as part of it.
     */
    void writeRecordBytes(OutputStream s, byte[] ba, int off, int len, int precedingBytes)
            throws IOException {
        s.write(ba, off, len);
        s.flush();

        if (debug != null && Debug.isOn(messages[10])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                ByteBuffer bb = ByteBuffer.wrap(ba, off + precedingBytes, len - precedingBytes);
                System.out.println(messages[9] + bb.remaining());

                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                hd.encodeBuffer(bb, bao);
                System.out.println(bao.toString(messages[1]));
            } catch (IOException e) {
                // ignore, only for debug
            }
        }
    }

    /**
     * Byte 43 is the session ID length: 5 header + 4 handshake header + 2 version + 32 random.
     * Only a ClientHello with an empty session ID is rewritten.
     */
    private boolean isClientHello() {
        return helloPending && expectedVersion == ProtocolVersion.SSL_2 &&
                contentType == 22 &&
                // check ClientHello
                buf[5] == 1 && buf[43] == 0;
        // empty session ID
    }

    /**
     * ba starts at the ClientHello version, so index 34 is the session ID length byte. After that
     * is skipped, the two-byte cipher suite length is halved into a suite count: 0x00 0x08 gives
     * 4.
     */
    private void buildHelloRecord(byte[] ba) throws SSLException {
        int index = 34; // 2 byte version, 32 bytes rand
        index += 1 + ba[index]; // skip session id
        int len = (((ba[index] & 0xff) << 8) + (ba[index + 1] & 0xff)) / 2;
        index += 2; // point to first cipher
        int totalLen = 0;
        count = 11; // 2 (header) + 1 (type) + 2 (version) + 6 (lengths)

        for (int i = 0; i < len; i++) {
            totalLen += writeCipherSuite(ba[index++], ba[index++]);
        }

        buf[2] = 1; // handshake type

        buf[3] = ba[0];
        buf[4] = ba[1]; // version
        buf[5] = (byte) (totalLen >>> 8);
        buf[6] = (byte) totalLen; // cipher_suites

        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 0x20; // challenge length
        System.arraycopy(ba, 2, buf, count, 32);
        count += 32;

        // session ID length is zero

        count -= 2; // record length excludes the 2 byte header
        // Worked case: 4 suites of 3 bytes give count 11 + 12 + 32 = 55, a stored length of 53,
        // buf[0] = 0x80 and buf[1] = 53.
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80; // 2 byte header
        buf[1] = (byte) count;
        count += 2;
    }

    /**
     * Writes the 3-byte form 0, b0, b1. When shortIds has an entry for b1, it adds a second 3-byte
     * entry from the tables. Returns the number of bytes added. Masking b1 keeps negative bytes
     * from indexing the tables.
     */
    private int writeCipherSuite(byte b0, byte b1) {
        buf[count++] = 0;
        buf[count++] = b0;
        buf[count++] = b1;

        if ((b1 & 0xff) <= 10 && shortIds[b1] != -1) {
            buf[count++] = (byte) shortIds[b1];
            buf[count++] = 0;
            buf[count++] = (byte) shortValues[b1];
            return 6;
        }

        return 3;
    }

    /**
     * Predicts the encrypted size of body plus MAC, plus the 5-byte header. Body 1000, MAC 20 and
     * cipher output 1024 give 1029, which overflows a 1024-byte packet.
     */
    boolean wouldOverflow(int inputRecordPacketSize, CipherBox box, TlsCipher cipher) {
        int contentLen = count - 5;
        int macLen = box.getMacLength();
        int encryptedLen = cipher.getOutputSize(contentLen + macLen);
        if (encryptedLen + 5 <= inputRecordPacketSize) {
            return false;
        }
        return true;
    }

    /**
     * Returns input of any length other than 1 unchanged; a single character is XORed with 7.
     */
    private static char[] decodeChars(String name) {
        char[] chars = name.toCharArray();
        char[] basis = chars;
        do {
            if (basis.length != 1) {
                return chars;
            }
        } while (basis.length == 0);
        basis[0] ^= 7;
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 and returns the
     * interned result.
     */
    private static String decodeString(char[] chars) {
        char[] decoded = chars;
        int i = 0;
        int end = decoded.length;
        boolean needsTransform;
        if (end == 1) {
            needsTransform = false;
        } else {
            needsTransform = true;
        }
        for (;;) {
            if (!needsTransform) {
                char[] array = decoded;
                int idx = i;
                int mask;
                for (;;) {
                    char c = array[idx];
                    switch (i % 5) {
                        case 0:
                            mask = 14;
                            break;
                        case 1:
                            mask = 9;
                            break;
                        case 2:
                            mask = 18;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        default:
                            mask = 7;
                            break;
                    }
                    array[idx] = (char) (c ^ mask);
                    i++;
                    idx = end;
                    if (i != 0) {
                        needsTransform = true;
                        break;
                    }
                    array = decoded;
                }
                end = idx;
            } else if (end > i) {
                needsTransform = false;
            } else {
                return new String(decoded).intern();
            }
        }
    }
}
