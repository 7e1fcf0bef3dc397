/*
 * Stand-in for the platform's hex dump encoder, which no registry serves:
 * writes a hex dump of every byte it is given, sixteen a line, each line
 * with its offset, the bytes in hex and their printable characters.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int count;
        while ((count = in.read(line)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < 16; i++) {
                text.append(i < count ? String.format("%02X ", line[i] & 0xFF) : "   ");
            }
            text.append(' ');
            for (int i = 0; i < count; i++) {
                char c = (char) (line[i] & 0xFF);
                text.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            out.write(text.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += count;
        }
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(bytes, out);
    }

    public void encodeBuffer(byte[] bytes, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(bytes), out);
    }
}
