/*
 * Reads inbound records for an SSL engine from ByteBuffers. unwrap is the entry point. Once a
 * connection has started, an application-data record (type 23) is sliced straight out of the
 * caller's buffer. Any other record goes through the inherited readRecord, and unwrap sets
 * inHandshake for it. That flag then steers getContentType and decryptRecord between the inherited
 * record path and the direct buffer path. readRecordLength sizes a record from its header, and
 * decryptRecord decrypts the body, checks the MAC and strips it.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class SSLInputRecord extends InputRecord {
    /**
     * Strings used for exception messages, debug option names and debug output, filled by the
     * static initializer at indexes 0 through 8.
     */
    private static final String[] messages;

    static {
        // Runs nine passes, phase -1 through 7. Each pass transforms the characters of source,
        // interns the result, stores it in the messages slot named by index, then moves index and
        // phase on by one. The phase 7 pass stores the last slot and publishes the array. It also
        // sets assertionsOff and emptyBuffer, which have no initializer of their own.
        String[] decoded = new String[9];
        String[] messagesRef = decoded;
        int index = 0;
        String source = "";
        int phase = -1;
        decode:
        for (;;) {
            int previous = phase;
            char[] chars = source.toCharArray();
            int length = chars.length;
            int i = 0;
            int end = length;
            char[] data = chars;
            boolean needsTransform;
            if (length == 1) {
                needsTransform = false;
            } else {
                needsTransform = true;
            }
            for (;;) {
                if (!needsTransform) {
                    char[] outputLocal = data;
                    int dataIndex = i;
                    char c;
                    int mask;
                    for (;;) {
                        c = outputLocal[dataIndex];
                        // Each character is XORed with a key chosen by its position modulo 5, so
                        // the key pattern repeats every five characters.
                        switch (i % 5) {
                            case 0:
                                mask = 37;
                                break;
                            case 1:
                                mask = 83;
                                break;
                            case 2:
                                mask = 91;
                                break;
                            case 3:
                                mask = 22;
                                break;
                            default:
                                mask = 7;
                                break;
                        }
                        outputLocal[dataIndex] = (char) (c ^ mask);
                        i++;
                        dataIndex = end;
                        if (i != 0) {
                            needsTransform = true;
                            break;
                        }
                        outputLocal = data;
                    }
                    end = dataIndex;
                    continue;
                }
                if (end <= i) {
                    break;
                }
                needsTransform = false;
            }
            String value = new String(data).intern();
            // previous is the phase this pass was entered with; -1 falls to default and fills slot
            // 0.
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
                    messages = decoded;
                    assertionsOff = !SSLInputRecord.class.desiredAssertionStatus();
                    emptyBuffer = ByteBuffer.allocate(0);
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
     * Engine whose writer receives the bytes passed to writeBytes.
     */
    private SSLEngineImpl engine;

    /**
     * Shared zero-capacity buffer that unwrap and decryptRecord return when a record gives the
     * caller no application data.
     */
    private static ByteBuffer emptyBuffer;

    /**
     * Set by unwrap: true when the last record went through readRecord, false after the direct
     * application-data path.
     */
    private boolean inHandshake;

    private static final boolean assertionsOff;

    SSLInputRecord(SSLEngineImpl engine) {
        this.engine = engine;
    }

    /**
     * Records taken by the direct path in unwrap are only ever type 23, so that value is reported
     * for them; readRecord records report the inherited type.
     */
    @Override
    byte getContentType() {
        if (inHandshake) {
            return super.getContentType();
        } else {
            return 23;
        }
    }

    /**
     * Returns the full record length, header included, for the record at the buffer's position,
     * without moving it. Returns -1 when fewer than 5 bytes are present, so the caller must wait
     * for more input.
     */
    int readRecordLength(ByteBuffer buf) throws SSLException {
        if (buf.remaining() < 5) {
            return -1;
        }

        int pos = buf.position();
        byte c0 = buf.get(pos);
        int recordLen;

        // A 5-byte header is assumed once started is set, or when the first byte is type 22 or 21.
        // Bytes 3 and 4 hold the body length, so 0x01 0x00 gives 256 + 5 = 261.
        if (started || c0 == 22 || c0 == 21) {
            // SSL3/TLS started, or 5-byte header record
            ProtocolVersion recVersion = ProtocolVersion.forMajorMinor(buf.get(pos + 1),
                    buf.get(pos + 2));
            checkVersion(recVersion, false);
            started = true;
            recordLen = (((buf.get(pos + 3) & 0xFF) << 8) + (buf.get(pos + 4) & 0xFF)) + 5;
        } else {
            // Otherwise only a 2-byte-header record is accepted: the top bit of the first byte
            // must be set and byte 2 must be 1 or 4, else an SSLException is thrown.
            boolean isSSL20 = (c0 & 0x80) != 0;
            if (!isSSL20 || (buf.get(pos + 2) != 1 && buf
                    .get(pos + 2) != 4)) {
                throw new SSLException(messages[8]);
            }
            // SSL2 record with a 2-byte header
            ProtocolVersion recVersion = ProtocolVersion.forMajorMinor(buf.get(pos + 3),
                    buf.get(pos + 4));
            checkVersion(recVersion, true);
            // Only the high-bit case reaches here, so the mask is 0x7F and the header adds 2:
            // first byte 0x80 and second byte 0x2E give 46 + 2 = 48.
            int lengthMask = isSSL20 ? 0x7F : 0x3F;
            int extraHeader = isSSL20 ? 2 : 3;
            recordLen = (((c0 & lengthMask) << 8) + (buf.get(pos + 1) & 0xFF)) + extraHeader;
        }

        return recordLen;
    }

    /**
     * In handshake mode the inherited decrypt works on the record already read by readRecord, and
     * no data is returned. Otherwise rec is decrypted in place, its MAC is checked and removed,
     * and a slice of the plaintext is returned.
     */
    ByteBuffer decryptRecord(CipherBox box, TlsCipher cipher, ByteBuffer rec)
            throws BadPaddingException {
        if (inHandshake) {
            decrypt(box, cipher);
            return emptyBuffer;
        }

        // A padding failure is held in pad rather than thrown at once, so the MAC work below still
        // runs; the first failure recorded is the one thrown at the end.
        BadPaddingException pad = null;
        int macLen = box.getMacLength();
        int len = rec.remaining();

        if (!cipher.isNullCipher()) {
            // A body too short for a full cipher block fails at once, before any MAC work.
            if (cipher.hasFullBlock(macLen, len)) {
                try {
                    cipher.decryptBuffer(rec, macLen, getContentType());
                } catch (BadPaddingException bpe) {
                    pad = bpe;
                } finally {
                    // rewind sets position to 0 whether or not decryption threw, so the MAC code
                    // reads the buffer from its start.
                    rec.rewind();
                }
            } else {
                throw new BadPaddingException(messages[2]);
            }
        }

        if (macLen != 0) {
            int offset = rec.limit() - macLen;

            // If padding removal left fewer bytes than a MAC, the limit returns to the
            // pre-decryption length and the MAC offset is taken from that length, so checkMac
            // still has input.
            if (rec.remaining() < macLen) {
                if (pad == null) {
                    pad = new BadPaddingException(messages[4]);
                }
                offset = len - macLen;
                rec.limit(len);
            }

            // checkMac returns true on a mismatch; that failure is kept only if no padding error
            // was recorded first.
            if (SSLInputRecord.checkMac(getContentType(), rec, box, false) && pad == null) {
                pad = new BadPaddingException(messages[1]);
            }

            // For CBC ciphers an extra MAC computation runs over blockSpan bytes of the inherited
            // buf with noInfoLeak set, and its result is ignored. A span longer than buf is an
            // internal error.
            if (cipher.isCbcMode()) {
                int dummyLength = blockSpan(box, len, offset);
                if (dummyLength > buf.length) {
                    throw new RuntimeException(messages[3]);
                }
                checkMac(getContentType(), buf, 0, dummyLength, box, true);
            }

            // Drops the MAC so the returned slice holds only plaintext.
            rec.limit(offset);
        }

        if (pad != null) {
            throw pad;
        }

        return rec.slice();
    }

    /**
     * Computes the MAC over the bytes from position up to limit minus the MAC length, compares it
     * with the trailing MAC bytes, and returns true when any byte differs. A computed MAC of the
     * wrong length throws. On every exit the buffer is rewound, with its limit left just before
     * the MAC.
     */
    private static boolean checkMac(byte type, ByteBuffer bb, CipherBox box, boolean noInfoLeak) {
        int len = box.getMacLength();
        int lim = bb.limit();
        int macOffset = lim - len;
        bb.limit(macOffset);

        byte[] hash = box.compute(type, bb, noInfoLeak);
        if (hash == null || len != hash.length) {
            throw new RuntimeException(messages[0]);
        }

        bb.position(macOffset);
        bb.limit(lim);

        try {
            return compareBytes(bb, hash)[0] != 0;
        } finally {
            bb.rewind();
            bb.limit(macOffset);
        }
    }

    /**
     * Compares every byte with no early exit, counting mismatches in slot 0 and matches in slot 1.
     * Reading advances bb by ba.length, which must not exceed its remaining bytes.
     */
    private static int[] compareBytes(ByteBuffer bb, byte[] ba) {
        int[] out = new int[2];
        for (int i = 0; i < ba.length; i++) {
            if (bb.get() != ba[i]) {
                out[0]++;
            } else {
                out[1]++;
            }
        }
        return out;
    }

    /**
     * Copies the bytes into a new buffer and queues it on the engine's writer instead of writing
     * to s.
     */
    @Override
    void writeBytes(OutputStream s, byte[] ba, int off, int len) throws IOException {
        ByteBuffer temp = ByteBuffer.allocate(len);
        temp.put(ba, 0, len);
        temp.flip();

        engine.writer.putOutboundData(temp);
    }

    /**
     * bb must hold the whole record at its position. A type-23 record after start is returned as a
     * slice sharing bb's content, and bb moves past the record with its old limit restored. Any
     * other record is read through readRecord and an empty buffer is returned.
     */
    ByteBuffer unwrap(ByteBuffer bb) throws IOException {
        if (started && bb.get(bb.position()) == 23) {
            inHandshake = false;
            int pos = bb.position();
            int lim = bb.limit();
            ProtocolVersion recVersion = ProtocolVersion.forMajorMinor(bb.get(pos + 1),
                    bb.get(pos + 2));
            checkVersion(recVersion, false);

            int recordLen = readRecordLength(bb);
            if (!assertionsOff && recordLen <= 0) {
                throw new AssertionError();
            }

            if (debug != null && Debug.isOn(messages[6])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    // The limit is narrowed before duplicating so the dump covers only this
                    // record; it is set again below.
                    bb.limit(pos + recordLen);
                    ByteBuffer cbb = bb.duplicate();
                    System.out.println(messages[7] + recordLen);
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    hd.encodeBuffer(cbb, bs);
                    System.out.println(bs.toString(messages[5]));
                } catch (IOException e) {
                    // ignore for debug only
                }
            }

            // The slice skips the 5-byte header: for a 261-byte record at position 0 it covers
            // bytes 5 to 260.
            bb.position(pos + 5);
            bb.limit(pos + recordLen);
            ByteBuffer out = bb.slice();

            bb.position(bb.limit());
            bb.limit(lim);

            return out;

        } else {
            inHandshake = true;
            ByteBufferInputStream src = new ByteBufferInputStream(bb);
            readRecord(src, null);
            return emptyBuffer;
        }
    }
}
