/*
 * Tests TlsCipher's record protection: a CBC round trip through heap and direct buffers, padding
 * checks under the TLS and SSL 3.0 rules on records built by the JCE, the block and output-size
 * arithmetic, the instance getInstance picks, and dispose. Ciphers come from the RecordFixtures
 * helper cipher(version, bulk cipher, encrypt). Each check builds its own ciphers and buffers.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordFixtures.AES_CBC;
import static com.ibm.jsse2.RecordFixtures.RC4;
import static com.ibm.jsse2.RecordFixtures.bytes;
import static com.ibm.jsse2.RecordFixtures.cipher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TlsCipherTest {
    private static final ProtocolVersion TLS12 = ProtocolVersion.TLS_1_2;
    private static final ProtocolVersion TLS10 = ProtocolVersion.TLS_1_0;


    @Test
    public void encryptsAndDecryptsByteBuffers() throws Exception {
        // The same steps run on a heap buffer and a direct buffer, so both kinds pass through
        // encryptBuffer and decryptBuffer.
        for (ByteBuffer bb : new ByteBuffer[] { ByteBuffer.allocate(64), ByteBuffer.allocateDirect(64) }) {
            bb.put(bytes(1, 2, 3, 4, 5)).flip();
            // explicit IV, 5 bytes and padding to a whole block
            assertEquals(32, cipher(TLS12, AES_CBC, true).encryptBuffer(bb, (byte) 23));
            // flip turns what encryptBuffer left in the buffer into the input for decryption.
            // After rewind, the test expects the five plain bytes at index 0 with the limit just
            // after them, so the IV and padding are stripped.
            bb.flip();
            cipher(TLS12, AES_CBC, false).decryptBuffer(bb, 0, (byte) 23);
            bb.rewind();
            byte[] plain = new byte[bb.remaining()];
            bb.get(plain);
            assertArrayEquals(bytes(1, 2, 3, 4, 5), plain);
        }
    }

    /** Decrypts 48 bytes that were encrypted by the JCE under the fixtures' key and IV. */
    private static int decrypt(ProtocolVersion version, byte[] plain, int macLength) throws Exception {
        Cipher jce = Cipher.getInstance("AES/CBC/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        // decryptInPlace returns the length left once padding is removed, MAC still included, as
        // the asserts below show.
        return cipher(version, AES_CBC, false).decryptInPlace(jce.doFinal(plain), 0, plain.length, macLength, (byte) 23);
    }

    /**
     * Builds three AES blocks whose tail is padLength + 1 bytes of value padLength: the pad bytes
     * plus the length byte. padBytes then overwrite the first of those bytes, so padded(3, 9) sets
     * bytes 44 to 47 to 9, 3, 3, 3.
     */
    private static byte[] padded(int padLength, int... padBytes) {
        byte[] plain = new byte[48];
        Arrays.fill(plain, 47 - padLength, 48, (byte) padLength);
        for (int i = 0; i < padBytes.length; i++) {
            plain[47 - padLength + i] = (byte) padBytes[i];
        }
        return plain;
    }

    private static void refused(ProtocolVersion version, byte[] plain, int macLength) throws Exception {
        try {
            decrypt(version, plain, macLength);
            fail();
        } catch (BadPaddingException expected) {
            // refused
        }
    }

    @Test
    public void paddingFollowsTheTlsRuleOrTheSsl30Rule() throws Exception {
        // padded(3) removes 4 bytes, leaving 48 - 4 = 44.
        assertEquals(44, decrypt(TLS10, padded(3), 20));
        // TLS needs every pad byte to equal the length, so the stray 9 is refused. SSL 3.0 checks
        // only the length byte and keeps 44.
        refused(TLS10, padded(3, 9), 20);
        assertEquals(44, decrypt(ProtocolVersion.SSL_3, padded(3, 9), 20));
        // 21 bytes of value 20 leave 27. TLS allows padding longer than a block, but SSL 3.0
        // refuses a pad length of 16 or more.
        assertEquals(27, decrypt(TLS10, padded(20), 20));
        refused(ProtocolVersion.SSL_3, padded(20), 20);
        // Removing 41 bytes would leave 7, fewer than the 20-byte MAC, so even consistent padding
        // is refused.
        refused(TLS10, padded(40), 20);
    }

    @Test
    public void fullBlockAndOutputSizeRules() throws Exception {
        TlsCipher cbc10 = cipher(TLS10, AES_CBC, false);
        TlsCipher cbc12 = cipher(TLS12, AES_CBC, false);
        TlsCipher rc4 = cipher(TLS12, RC4, false);
        // hasFullBlock(macLength, length): under TLS 1.0 CBC the length must be a multiple of 16
        // and hold the MAC plus at least one pad byte, so 40 and 16 fail and 32 passes. TLS 1.2
        // also needs room for the 16-byte explicit IV, so 32 fails and 48 passes. RC4 needs only
        // the MAC.
        assertFalse(cbc10.hasFullBlock(20, 40));
        assertFalse(cbc10.hasFullBlock(20, 16));
        assertTrue(cbc10.hasFullBlock(20, 32));
        assertFalse(cbc12.hasFullBlock(20, 32));
        assertTrue(cbc12.hasFullBlock(20, 48));
        assertTrue(rc4.hasFullBlock(20, 20));
        assertFalse(rc4.hasFullBlock(20, 19));
        // CBC padding always adds at least one byte, so both 16 and 20 grow to 32. The stream
        // cipher adds nothing.
        assertEquals(32, cbc10.getOutputSize(16));
        assertEquals(32, cbc10.getOutputSize(20));
        assertEquals(20, rc4.getOutputSize(20));
    }


    @Test
    public void theNullBulkCipherGivesTheNullCipherAndADisallowedOneIsRefused() throws Exception {
        // The null bulk cipher returns the shared nullCipher instance itself, with no key or IV
        // given.
        assertSame(TlsCipher.nullCipher, TlsCipher.getInstance(TLS12, CipherSuite.NULL_BULK_CIPHER, null, null, null, true));
        CipherSuite.BulkCipher missing = new CipherSuite.BulkCipher("NoSuchCipher/CBC/NoPadding", 16, true);
        try {
            // The test expects an algorithm the JCE cannot supply to surface as
            // NoSuchAlgorithmException from getInstance.
            TlsCipher.getInstance(TLS12, missing, new SecretKeySpec(new byte[16], "AES"), null, null, true);
            fail();
        } catch (NoSuchAlgorithmException expected) {
            // not allowed
        }
    }

    @Test
    public void disposeFinishesTheCipherAndRemovesATokenKey() throws Exception {
        // This is the stub key, whose rm() zeroes its bytes and makes getEncoded return null.
        P11Key key = new P11Key("AES", new byte[16]);
        TlsCipher cipher = TlsCipher.getInstance(TLS10, AES_CBC, key, new IvParameterSpec(new byte[16]), null, true);
        byte[] first = new byte[32];
        // 16 bytes plus a full padding block fill the 32-byte array.
        cipher.encryptInPlace(first, 0, 16, (byte) 23);
        cipher.dispose();
        // dispose is expected to call rm on the token key.
        assertNull(key.getEncoded());
        byte[] again = new byte[32];
        // The test expects the same ciphertext as the first call, so after dispose the CBC chain
        // restarts from the initial IV instead of continuing from the previous last block.
        cipher.encryptInPlace(again, 0, 16, (byte) 23);
        assertArrayEquals(first, again);
    }
}
