/*
 * Collects raw handshake bytes in memory; a digest over the handshake is then taken from
 * toByteArray.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the handshake messages as they pass, so that the handshake's
 * digests can be taken from them; reset() drops what it holds.
 */
final class HandshakeHash extends ByteArrayOutputStream {

    /**
     * Appends the bytes unchanged; toByteArray returns all bytes written since the last reset.
     */
    void update(byte[] b, int offset, int len) {
        write(b, offset, len);
    }
}
