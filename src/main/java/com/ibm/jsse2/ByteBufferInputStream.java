/*
 * Adapts a ByteBuffer to the InputStream methods so stream-based readers can consume it; the
 * stream shares the buffer and moves its position.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over the remaining bytes of a ByteBuffer; reading
 * advances the buffer's position.
 */
final class ByteBufferInputStream extends InputStream {
    private final ByteBuffer bb;

    ByteBufferInputStream(ByteBuffer bb) {
        this.bb = bb;
    }

    @Override
    public int read() {
        // Masking with 0xFF maps bytes to 0..255, so only the end of the buffer yields -1.
        return bb.hasRemaining() ? bb.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (!bb.hasRemaining()) {
            return -1;
        }
        // Returns fewer bytes than asked when fewer remain. A len of 0 with bytes left returns 0,
        // not -1.
        int n = Math.min(len, bb.remaining());
        bb.get(b, off, n);
        return n;
    }
}
