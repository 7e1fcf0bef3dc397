/*
 * Sends one text through the record layer and back, using fresh random keys. SSLOutputRecord
 * computes the MAC over the text, encrypts text and MAC, and writes header and body to a byte
 * array. InputRecord then parses that array, decrypts it and checks the MAC before the text is
 * printed. Each side gets its own CipherBox and TlsCipher, so each starts at sequence number zero
 * and both MACs cover the same number.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Protects the text given on the command line in one TLS 1.2
 * application-data record (AES-128-CBC with HMAC-SHA256), reads the record
 * back and prints the text it got back.
 */
public final class ProtectRecordExample {

    public static void main(String[] args) throws Exception {
        // With no arguments a fixed text is used, so the example always has content to send.
        String text = args.length > 0 ? String.join(" ", args) : "hello, record layer";
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        SecretKey cipherKey = aes.generateKey();
        SecretKey macKey = KeyGenerator.getInstance("HmacSHA256").generateKey();
        // The bulk cipher takes a 16-byte IV and runs in CBC mode. The cipher key and MAC key
        // differ, and both sides must use the same pair.
        CipherSuite.BulkCipher aes128 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, true);
        ProtocolVersion tls12 = ProtocolVersion.TLS_1_2;

        // write: MAC, encrypt in place, header and body into a byte stream
        SSLOutputRecord out = new SSLOutputRecord((byte) 23);
        out.setVersion(tls12);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.writeEncrypted(new CipherBox(tls12, "SHA-256", macKey));
        // The final argument chooses the direction: true here encrypts, and false on the read side
        // decrypts.
        out.encryptInPlace(TlsCipher.getInstance(tls12, aes128, cipherKey, null, null, true));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.flushRecord(wire, false, null);
        System.out.println("record of " + wire.size() + " bytes");

        // read: header and body, decrypt and check the MAC, then the content
        InputRecord in = new InputRecord();
        in.readRecord(new ByteArrayInputStream(wire.toByteArray()), null);
        in.decrypt(new CipherBox(tls12, "SHA-256", macKey),
                TlsCipher.getInstance(tls12, aes128, cipherKey, null, null, false));
        // After decrypt, available() counts only the recovered content, since the MAC and padding
        // are no longer part of it.
        byte[] content = new byte[in.available()];
        in.read(content, 0, content.length);
        System.out.println(new String(content, StandardCharsets.UTF_8));
    }
}
