/*
 * Holds the queue of outbound buffers that the engine sends to its peer, which SSLInputRecord
 * fills.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * The engine that SSLInputRecord reads for: its writer queues the bytes
 * that the engine sends to its peer next.
 */
final class SSLEngineImpl {
    final EngineWriter writer = new EngineWriter();

    static final class EngineWriter {
        private final LinkedList<ByteBuffer> outboundList = new LinkedList<ByteBuffer>();

        /**
         * Synchronized on the writer, so concurrent puts land in one order and buffers leave in
         * the order they were put.
         */
        synchronized void putOutboundData(ByteBuffer bytes) {
            outboundList.addLast(bytes);
        }
    }
}
