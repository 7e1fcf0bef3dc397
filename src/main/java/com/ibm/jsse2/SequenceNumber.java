/*
 * Keeps the counter that a CipherBox puts, as eight big-endian bytes, at the front of each MAC
 * input and advances after each record. It starts at zero.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The 64-bit sequence number of the records of one direction.
 */
final class SequenceNumber {
    private long number;

    /**
     * Returns the sequence number as 8 bytes, big-endian.
     */
    byte[] toBytes() {
        return ByteBuffer.allocate(8).putLong(number).array();
    }

    void increment() {
        // Past Long.MAX_VALUE it wraps to negative values, whose bytes continue the unsigned
        // 64-bit count.
        number++;
    }
}
