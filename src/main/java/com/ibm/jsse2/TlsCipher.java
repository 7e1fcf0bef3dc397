/*
 * Wraps a JCE Cipher to protect TLS record payloads in place, for both byte arrays and
 * ByteBuffers. Each instance is made through getInstance for one direction and one bulk cipher,
 * and the null bulk cipher maps to one shared instance whose encrypt and decrypt calls leave data
 * untouched. For CBC and stream ciphers, records run through one continuing Cipher. TLS padding is
 * added before encryption and checked after decryption, and for TLS 1.1 and later an explicit IV
 * block sits in front of the data. For GCM, each record re-initialises the cipher with a nonce
 * built from the implicit IV and a fresh 8-byte explicit part, and with additional data holding a
 * per-instance sequence number that advances after each record, so records must pass through in
 * order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance serves one direction of one connection state; its fields hold per-direction
 * chaining and sequence state, so it must not be shared between reading and writing.
 */
final class TlsCipher {
   /**
    * Set once at class load; when null, every diagnostic print is skipped.
    */
   private static final Debug debug;
   private final ProtocolVersion protocolVersion;
   private final Cipher cipher;
   private final SecretKey secretKey;
   private final boolean cbcMode;
   /**
    * Cipher block size, where 0 means no padding and no explicit IV block; the constructor turns a
    * reported size of 1 into 0.
    */
   private int blockSize;
   /**
    * Source of the explicit CBC IV blocks and GCM explicit nonces; the constructor falls back to
    * CryptoUtil's generator when none is given.
    */
   private SecureRandom random;
   /**
    * The IV given at construction, or a cached zero IV; on the GCM path its bytes are the implicit
    * first part of every nonce.
    */
   private AlgorithmParameterSpec paramSpec;
   /**
    * Per-record counter written into GCM additional data; created only for GCM at TLS 1.1 or later
    * and advanced once after each record that succeeds.
    */
   private SequenceNumber sequenceNumber;
   /**
    * Shared instance handed out for the null bulk cipher.
    */
   static final TlsCipher nullCipher;
   static final int IV_LENGTH = 16;
   /**
    * Created on first use and keyed by IV size in bytes.
    */
   private static Hashtable<Integer, IvParameterSpec> zeroIvCache;
   /**
    * Message and option-name table filled by the static initializer; code refers to entries by
    * fixed index.
    */
   private static final String[] strings;

   /**
    * Builds the pass-through instance: with a null cipher, each encrypt and decrypt method returns
    * its input length and leaves the bytes as they are, and the buffer forms only move position to
    * limit.
    */
   private TlsCipher() {
      this.protocolVersion = ProtocolVersion.DEFAULT_SERVER;
      this.cipher = null;
      this.cbcMode = false;
      this.secretKey = null;
   }

   /**
    * Opens the cipher for one direction, with the mode chosen by encrypt. Any failure other than
    * NoSuchAlgorithmException, including an ExceptionInInitializerError raised while the provider
    * loads, is rethrown as NoSuchAlgorithmException naming the bulk cipher, so callers handle a
    * single checked type.
    */
   private TlsCipher(ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher, SecretKey key, IvParameterSpec iv, SecureRandom secureRandom, boolean encrypt) throws NoSuchAlgorithmException {
      try {
         this.protocolVersion = protocolVersion;
         this.cipher = CryptoUtil.getCipher(bulkCipher.transformation);
         this.secretKey = key;
         int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
         this.cbcMode = bulkCipher.cbcMode;
         if (secureRandom == null) {
            secureRandom = CryptoUtil.getSecureRandom();
         }

         this.random = secureRandom;
         // For TLS 1.1+ decryption with no IV given, a zero IV of the cipher's size is enough.
         // With CBC it only affects the first decrypted block, and that block is the explicit IV,
         // which decryptInPlace and decryptBuffer drop.
         if (iv == null && bulkCipher.ivSize != 0 && mode == Cipher.DECRYPT_MODE && protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
            iv = getZeroIv(bulkCipher.ivSize);
         }

         this.paramSpec = iv;
         // Non-GCM ciphers are initialised once here and then chained across all records through
         // update, never doFinal.
         if (!this.isGcm(this.cipher)) {
            this.cipher.init(mode, key, iv, secureRandom);
            if (debug != null && Debug.isOn(strings[7])) {
               System.out.println(strings[11] + bulkCipher.transformation + strings[5] + this.cipher.getProvider());
            }
         } else {
            // Placeholder parameters; every record re-initialises the cipher with its own nonce and AAD
            byte[] emptyIv = new byte[]{};
            byte[] dummyAad = new byte[]{1, 1, 1, 1, 1, 1};
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, emptyIv);
            gcmSpec.setAAD(dummyAad, 0, dummyAad.length);
            this.cipher.init(mode, key, gcmSpec);
         }

         // A reported block size of 1 is folded into 0, so later code only tests blockSize != 0 to
         // decide whether padding and explicit IVs apply.
         this.blockSize = this.cipher.getBlockSize();
         if (this.blockSize == 1) {
            this.blockSize = 0;
         }

         // Only this combination sets up the counter, and the GCM record methods assume it is
         // present.
         if (protocolVersion.code >= ProtocolVersion.TLS_1_1.code && this.isGcm(this.cipher)) {
            this.sequenceNumber = new SequenceNumber();
         }
      } catch (NoSuchAlgorithmException e) {
         throw e;
      } catch (Exception e) {
         throw new NoSuchAlgorithmException(strings[20] + bulkCipher, e);
      } catch (ExceptionInInitializerError e) {
         throw new NoSuchAlgorithmException(strings[20] + bulkCipher, e);
      }
   }

   /**
    * Refuses any bulk cipher not marked allowed before a crypto object is created. The null bulk
    * cipher never builds a new instance: every caller gets the same nullCipher, which holds no key
    * or state.
    */
   static TlsCipher getInstance(ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher, SecretKey key, IvParameterSpec iv, SecureRandom secureRandom, boolean encrypt) throws NoSuchAlgorithmException {
      if (!bulkCipher.allowed) {
         throw new NoSuchAlgorithmException(strings[23] + bulkCipher);
      } else {
         return bulkCipher == CipherSuite.NULL_BULK_CIPHER ? nullCipher : new TlsCipher(protocolVersion, bulkCipher, key, iv, secureRandom, encrypt);
      }
   }

   /**
    * Returns one shared IvParameterSpec per size, filled with zero bytes. For example, the first
    * call with 16 creates and caches a 16-byte spec, and later calls with 16 return that same
    * object.
    */
   private static IvParameterSpec getZeroIv(int size) {
      if (zeroIvCache == null) {
         zeroIvCache = new Hashtable<Integer, IvParameterSpec>(5);
      }

      IvParameterSpec spec = zeroIvCache.get(size);
      if (spec == null) {
         spec = new IvParameterSpec(new byte[size]);
         zeroIvCache.put(size, spec);
      }

      return spec;
   }

   /**
    * Encrypts length bytes at offset inside buf and returns the new length, which may grow. For
    * CBC at TLS 1.1+, a random IV block is put in front, then padding fills up to a block
    * multiple, so buf needs spare room after the data. Example with blockSize 16 and length 20: 36
    * after the IV, 48 after padding. GCM records go to encryptRecord instead.
    */
   int encryptInPlace(byte[] buf, int offset, int length, byte contentType) {
      if (this.cipher == null) {
         return length;
      } else if (this.isGcm(this.cipher)) {
         return this.encryptRecord(buf, offset, length, contentType);
      } else {
         try {
            if (this.blockSize != 0) {
               if (this.protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                  // Explicit random IV block in front of the data
                  byte[] explicitIv = new byte[this.blockSize];
                  this.random.nextBytes(explicitIv);
                  // The data is shifted right before the IV is written into the gap;
                  // System.arraycopy copies overlapping ranges correctly.
                  System.arraycopy(buf, offset, buf, offset + explicitIv.length, length);
                  System.arraycopy(explicitIv, 0, buf, offset, explicitIv.length);
                  length += explicitIv.length;
               }

               // Padding covers the IV block too, since both are encrypted as one run.
               length = addPadding(buf, offset, length, this.blockSize);
            }

            if (debug != null && Debug.isOn(strings[1])) {
               HexDumpEncoder encoder = new HexDumpEncoder();
               System.out.println(strings[2] + length);
               dumpRange(encoder, buf, offset, length);
            }

            // Input and output share the same array and offset. The result must be exactly length
            // bytes because a chained update with whole blocks holds nothing back; any other count
            // is reported as a provider fault.
            int written = this.cipher.update(buf, offset, length, buf, offset);
            if (written != length) {
               throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());
            } else {
               return written;
            }
         } catch (ShortBufferException e) {
            // The unchecked conversion keeps the method's signature free of checked exceptions.
            throw new ArrayIndexOutOfBoundsException(e.toString());
         }
      }
   }

   /**
    * ByteBuffer form of encryptInPlace, working from position to limit. It returns the encrypted
    * length and leaves position past the output. Capacity must allow the limit to be raised for
    * the IV block and padding.
    */
   int encryptBuffer(ByteBuffer buffer, byte contentType) {
      int length = buffer.remaining();
      if (this.cipher == null) {
         buffer.position(buffer.limit());
         return length;
      } else if (this.isGcm(this.cipher)) {
         return this.encryptBufferRecord(buffer, contentType);
      } else {
         try {
            int position = buffer.position();
            if (this.blockSize != 0) {
               if (this.protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                  // Explicit random IV block in front of the data
                  byte[] explicitIv = new byte[this.blockSize];
                  this.random.nextBytes(explicitIv);
                  int limit = buffer.limit();
                  int arrayOffset;
                  byte[] data;
                  // For an array-backed buffer, the data is shifted inside the backing array using
                  // arrayOffset. Otherwise it is copied out and put back one block further on.
                  if (buffer.hasArray()) {
                     arrayOffset = buffer.arrayOffset();
                     data = buffer.array();
                     System.arraycopy(data, position + arrayOffset, data, position + arrayOffset + explicitIv.length, limit - position);
                     buffer.limit(limit + explicitIv.length);
                  } else {
                     data = new byte[limit - position];
                     buffer.get(data, 0, limit - position);
                     buffer.limit(limit + explicitIv.length);
                     buffer.position(position + explicitIv.length);
                     buffer.put(data);
                  }

                  // Writes the IV into the gap at the original position, then rewinds so padding
                  // is computed over IV plus data.
                  buffer.position(position);
                  buffer.put(explicitIv);
                  buffer.position(position);
               }

               // addPaddingBuffer leaves position at the padded end, so it is moved back to the
               // start of the record before encryption.
               length = addPaddingBuffer(buffer, this.blockSize);
               buffer.position(position);
            }

            if (debug != null && Debug.isOn(strings[1])) {
               HexDumpEncoder encoder = new HexDumpEncoder();
               System.out.println(strings[2] + length);
               dumpBuffer(encoder, buffer);
               // Dumping reads the buffer, so its position is restored before encryption.
               buffer.position(position);
            }

            // A duplicate serves as the input view while the buffer itself takes the output at the
            // same position. After update, both must have moved by the same amount, or the
            // in-place write went out of step.
            ByteBuffer source = buffer.duplicate();
            int written = this.cipher.update(source, buffer);
            if (buffer.position() != source.position()) {
               throw new RuntimeException(strings[33]);
            } else if (written != length) {
               throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());
            } else {
               return written;
            }
         } catch (ShortBufferException e) {
            RuntimeException wrapped = new RuntimeException(e.toString());
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   /**
    * GCM encryption of the remaining bytes into explicitNonce, ciphertext and a 16-byte tag,
    * written at the same position. Example: 100 bytes become 8 + 100 + 16 = 124; the limit is
    * raised to position + 124, so capacity must allow it, and position ends at the new limit. A
    * cipher failure throws RuntimeException, and the sequence number has not advanced at that
    * point.
    */
   int encryptBufferRecord(ByteBuffer buffer, byte contentType) {
      int position = buffer.position();
      int remaining = buffer.remaining();
      int limit = buffer.limit();
      byte[] explicitNonce = new byte[8];
      this.random.nextBytes(explicitNonce);
      byte[] sequence = this.sequenceNumber.toBytes();
      byte[] aad = this.buildAad(sequence, contentType, remaining);
      byte[] implicitIv = ((IvParameterSpec)this.paramSpec).getIV();
      byte[] nonce = this.buildNonce(implicitIv, explicitNonce);
      byte[] plaintext = new byte[limit - position];

      // Absolute gets, so the buffer position is not moved while copying.
      for(int i = 0; i < plaintext.length; ++i) {
         plaintext[i] = buffer.get(position + i);
      }

      if (debug != null && Debug.isOn(strings[1])) {
         HexDumpEncoder encoder = new HexDumpEncoder();
         System.out.println(strings[25]);
         System.out.println(strings[30]);
         dumpBytes(encoder, nonce);
         System.out.println(strings[28]);
         dumpBytes(encoder, aad);
         System.out.println(strings[26] + remaining);
         dumpBytes(encoder, plaintext);
      }

      // Room for the plaintext plus the 128-bit tag that doFinal appends.
      byte[] ciphertext = new byte[limit - position + 16];
      GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
      gcmSpec.setAAD(aad, 0, aad.length);

      try {
         // The cipher is re-initialised for each record because the nonce and additional data
         // change with every record.
         this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, gcmSpec);
         this.cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, 0);
         if (debug != null && Debug.isOn(strings[1])) {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[31]);
            dumpBytes(encoder, ciphertext);
         }
      } catch (Exception e) {
         throw new RuntimeException(strings[29] + e.getMessage());
      }

      int recordLength = ciphertext.length + explicitNonce.length;
      byte[] record = new byte[recordLength];
      System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
      System.arraycopy(ciphertext, 0, record, explicitNonce.length, ciphertext.length);
      // The counter moves only after a successful record, so encrypt and decrypt sides stay in
      // step record by record.
      this.sequenceNumber.increment();
      buffer.limit(position + recordLength);
      buffer.position(position);
      buffer.put(record, 0, recordLength);
      buffer.position(position + recordLength);
      return recordLength;
   }

   /**
    * Decrypts length bytes in place and returns the plaintext length, with padding and, at TLS
    * 1.1+, the leading IV block removed. Example with blockSize 16, length 64 and a last byte of
    * 11: removePadding gives 52, and dropping the IV gives 36 data-plus-MAC bytes starting at
    * offset. Padding and length faults surface as BadPaddingException.
    */
   int decryptInPlace(byte[] buf, int offset, int length, int macLength, byte contentType) throws BadPaddingException {
      if (this.cipher == null) {
         return length;
      } else if (this.isGcm(this.cipher)) {
         return this.decryptRecord(buf, offset, length, contentType);
      } else {
         try {
            // The whole ciphertext is decrypted before padding is looked at, since the pad length
            // is in the last plaintext byte.
            int written = this.cipher.update(buf, offset, length, buf, offset);
            if (written != length) {
               throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[1])) {
               dumpRange(new HexDumpEncoder(), buf, offset, written);
            }

            if (this.blockSize != 0) {
               written = removePadding(buf, offset, written, macLength, this.blockSize, this.protocolVersion);
               if (this.protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                  // A result shorter than one block cannot hold the explicit IV.
                  if (written < this.blockSize) {
                     throw new BadPaddingException(strings[13]);
                  }

                  // Drop the explicit IV block
                  System.arraycopy(buf, offset + this.blockSize, buf, offset, written - this.blockSize);
                  written -= this.blockSize;
               }
            }

            return written;
         } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
         }
      }
   }

   /**
    * ByteBuffer form of decryptInPlace, working from position to limit. GCM input shorter than 24
    * bytes (8 for the explicit nonce and 16 for the tag) is refused before any decryption. For
    * other ciphers, the returned count is the one given by removePaddingBuffer. At TLS 1.1+ the
    * data is then moved back by one block, the limit shrinks by blockSize and position is left at
    * the limit.
    */
   int decryptBuffer(ByteBuffer buffer, int macLength, byte contentType) throws BadPaddingException {
      int remaining = buffer.remaining();
      if (this.cipher == null) {
         buffer.position(buffer.limit());
         return remaining;
      } else if (this.isGcm(this.cipher)) {
         if (remaining < 8 + 16) {
            throw new BadPaddingException(strings[13]);
         }

         return this.decryptBufferRecord(buffer, contentType);
      } else {
         try {
            int position = buffer.position();
            ByteBuffer source = buffer.duplicate();
            // The duplicate is the input view and the buffer receives output at the same position;
            // all remaining bytes must come back.
            int length = this.cipher.update(source, buffer);
            if (length != remaining) {
               throw new RuntimeException(strings[0] + this.cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[1])) {
               try {
                  HexDumpEncoder encoder = new HexDumpEncoder();
                  System.out.println(strings[21] + length);
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  // The dump reads a duplicate, so the buffer's own position is not disturbed.
                  encoder.encodeBuffer((ByteBuffer)buffer.duplicate().position(position), stream);
                  System.out.println(stream.toString(strings[19]));
               } catch (IOException e) {
               }
            }

            if (this.blockSize != 0) {
               // The cipher moved position to the end, so it is reset for removePaddingBuffer to
               // see the whole decrypted record.
               buffer.position(position);
               length = removePaddingBuffer(buffer, macLength, this.blockSize, this.protocolVersion);
               if (this.protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
                  if (length < this.blockSize) {
                     throw new BadPaddingException(strings[13]);
                  }

                  // Drop the explicit IV block
                  byte[] data = null;
                  int limit = buffer.limit();
                  int arrayOffset;
                  // Array-backed buffers shift within the backing array; others copy the tail out
                  // and put it back one block earlier.
                  if (buffer.hasArray()) {
                     arrayOffset = buffer.arrayOffset();
                     byte[] array = buffer.array();
                     System.arraycopy(array, position + arrayOffset + this.blockSize, array, position + arrayOffset, limit - position - this.blockSize);
                     buffer.limit(limit - this.blockSize);
                  } else {
                     data = new byte[limit - position - this.blockSize];
                     buffer.position(position + this.blockSize);
                     buffer.get(data);
                     buffer.position(position);
                     buffer.put(data);
                     buffer.limit(limit - this.blockSize);
                  }

                  // Position ends equal to the new limit, matching what removePaddingBuffer leaves
                  // for the other versions.
                  buffer.position(buffer.limit());
               }
            }

            return length;
         } catch (ShortBufferException e) {
            RuntimeException wrapped = new RuntimeException(e.toString());
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   /**
    * Appends TLS block padding after length bytes and returns the padded length. At least one byte
    * is always added: length + 1 is rounded up to a multiple of blockSize, and each pad byte holds
    * padCount - 1. Example: length 20 and blockSize 16 give 21, rounded to 32, so 12 bytes of
    * value 11. Length 15 gives exactly 16, so one byte of value 0. Throws IllegalArgumentException
    * if buf cannot hold the padded record.
    */
   private static int addPadding(byte[] buf, int offset, int length, int blockSize) {
      int paddedLength = length + 1;
      if (paddedLength % blockSize != 0) {
         paddedLength += blockSize - 1;
         paddedLength -= paddedLength % blockSize;
      }

      byte padCount = (byte)(paddedLength - length);
      if (buf.length < offset + paddedLength) {
         throw new IllegalArgumentException(strings[32]);
      } else {
         for(int i = offset + length; i < offset + length + padCount; ++i) {
            buf[i] = (byte)(padCount - 1);
         }

         return paddedLength;
      }
   }

   /**
    * Same padding rule over position to limit, using absolute puts. It raises the limit to the
    * padded end, so capacity must allow it, and leaves both position and limit at that end;
    * callers reposition before reading.
    */
   private static int addPaddingBuffer(ByteBuffer buffer, int blockSize) {
      int length = buffer.remaining();
      int position = buffer.position();
      int paddedLength = length + 1;
      if (paddedLength % blockSize != 0) {
         paddedLength += blockSize - 1;
         paddedLength -= paddedLength % blockSize;
      }

      byte padCount = (byte)(paddedLength - length);
      buffer.limit(paddedLength + position);

      int index;
      for(index = position + length; index < position + length + padCount; ++index) {
         buffer.put(index, (byte)(padCount - 1));
      }

      buffer.position(index);
      buffer.limit(index);
      return paddedLength;
   }

   // Counts mismatching and matching bytes over a fixed number of reads
   private static int[] countBytes(byte[] buf, int offset, int length, byte value) {
      // The range is read over and over from offset until exactly 257 bytes have been compared,
      // whatever its length. For example, a 12-byte range gives 21 full passes plus 5 bytes.
      // counts[0] is nonzero if any byte differs from value, and counts[0] + counts[1] always
      // comes to 257. A length of zero or less throws.
      if (length <= 0) {
         throw new RuntimeException(strings[3]);
      } else {
         int[] counts = new int[]{0, 0};

         int total;
         for(total = 0; total <= 256;) {
            for(int i = 0; i < length && total <= 256; ++total) {
               if (buf[offset + i] != value) {
                  ++counts[0];
               } else {
                  ++counts[1];
               }

               ++i;
            }
         }

         return counts;
      }
   }

   // Counts mismatching and matching bytes over a fixed number of reads
   private static int[] countBytesBuffer(ByteBuffer buffer, byte value) {
      // Same fixed 257-read scan over position to limit. The mark is set at the start, each pass
      // runs to the limit, and reset returns to the mark, which is also where position is left. An
      // empty buffer throws. Callers pass duplicates, so their own positions and marks are
      // untouched.
      if (!buffer.hasRemaining()) {
         throw new RuntimeException(strings[22]);
      } else {
         int[] counts = new int[]{0, 0};
         buffer.mark();

         int total;
         for(total = 0; total <= 256;) {
            while(buffer.hasRemaining() && total <= 256) {
               if (buffer.get() != value) {
                  ++counts[0];
               } else {
                  ++counts[1];
               }

               ++total;
            }

            buffer.reset();
         }

         return counts;
      }
   }

   /**
    * Reads the pad length from the last byte and returns length minus pad length minus one.
    * Example: length 48 ending in 11 gives 36; with macLength 20 the MAC still fits, and the 12
    * bytes from offset + 36 must all equal 11. From TLS 1.0 on, any differing byte fails; for
    * older versions only a pad length above blockSize fails.
    */
   private static int removePadding(byte[] buf, int offset, int length, int macLength, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
      int padLength = buf[offset + length - 1] & 255;
      int newLength = length - (padLength + 1);
      if (newLength - macLength >= 0) {
         int[] counts = countBytes(buf, offset + newLength, padLength + 1, (byte)(padLength & 255));
         if (protocolVersion.code >= ProtocolVersion.TLS_1_0.code) {
            if (counts[0] != 0) {
               throw new BadPaddingException(strings[17]);
            }
         } else if (padLength > blockSize) {
            throw new BadPaddingException(strings[15]);
         }

         return newLength;
      } else {
         // When the padding would cut into the MAC, the whole record is scanned the same fixed way
         // before the exception is thrown.
         countBytes(buf, offset, length, (byte)(padLength & 255));
         throw new BadPaddingException(strings[16] + padLength);
      }
   }

   /**
    * Size after padding, using the same rounding as addPadding: 20 bytes with blockSize 16 give
    * 32, and with no block size the length passes through. Only padding is added here; the
    * explicit IV block that encryption puts in front at TLS 1.1+ is not counted.
    */
   int getOutputSize(int length) {
      int outputSize;
      if (this.blockSize != 0) {
         outputSize = length + 1;
         if (outputSize % this.blockSize != 0) {
            outputSize += this.blockSize - 1;
            outputSize -= outputSize % this.blockSize;
         }
      } else {
         outputSize = length;
      }

      return outputSize;
   }

   /**
    * Buffer form of removePadding over position to limit. On success, both position and limit are
    * set to position + newLength, so the buffer then looks empty and callers must reset position
    * to read the unpadded data.
    */
   private static int removePaddingBuffer(ByteBuffer buffer, int macLength, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
      int length = buffer.remaining();
      int position = buffer.position();
      int padLength = buffer.get(position + length - 1) & 255;
      int newLength = length - (padLength + 1);
      if (newLength - macLength >= 0) {
         // The pad bytes are scanned through a duplicate so the caller's position and mark stay as
         // they are.
         ByteBuffer padding = buffer.duplicate();
         padding.position(position + newLength);
         int[] counts = countBytesBuffer(padding, (byte)(padLength & 255));
         if (protocolVersion.code >= ProtocolVersion.TLS_1_0.code) {
            if (counts[0] != 0) {
               throw new BadPaddingException(strings[17]);
            }
         } else if (padLength > blockSize) {
            throw new BadPaddingException(strings[15]);
         }

         buffer.position(position + newLength);
         buffer.limit(position + newLength);
         return newLength;
      } else {
         // The failure path scans the whole record before throwing, like the array form.
         countBytesBuffer(buffer.duplicate(), (byte)(padLength & 255));
         throw new BadPaddingException(strings[16] + padLength);
      }
   }

   /**
    * Finishes the cipher on data in one call; any exception becomes a null result, so callers must
    * check for null.
    */
   byte[] doFinalBytes(byte[] data) {
      try {
         return this.cipher.doFinal(data);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Ends the cipher with doFinal and, when the secret key is a P11Key, calls its rm method. Any
    * Exception from either step is swallowed, so dispose does not throw one.
    */
   void dispose() {
      try {
         if (this.cipher != null) {
            this.cipher.doFinal();
         }

         if (this.secretKey != null && this.secretKey instanceof P11Key) {
            if (debug != null && Debug.isOn(strings[7])) {
               System.out.println(strings[14]);
            }

            ((P11Key)this.secretKey).rm();
         }
      } catch (Exception e) {
      }

   }

   boolean isCbcMode() {
      return this.cbcMode;
   }

   boolean isNullCipher() {
      return this.cipher == null;
   }

   /**
    * Tells whether a fragment is long enough to be a well-formed record. Non-CBC ciphers only need
    * room for the MAC. CBC needs a whole number of blocks of at least max(macLength + 1,
    * blockSize), plus one block at TLS 1.1+ for the explicit IV. Example: macLength 20, blockSize
    * 16 at TLS 1.2 gives a minimum of 37, so 48 passes while 32 and 40 fail.
    */
   boolean hasFullBlock(int macLength, int fragmentLength) {
      if (!this.cbcMode) {
         return fragmentLength >= macLength;
      } else if (fragmentLength % this.blockSize == 0) {
         int minimum = macLength + 1;
         if (minimum < this.blockSize) {
            minimum = this.blockSize;
         }

         if (this.protocolVersion.code >= ProtocolVersion.TLS_1_1.code) {
            minimum += this.blockSize;
         }

         return fragmentLength >= minimum;
      } else {
         return false;
      }
   }

   /**
    * Array form of GCM encryption. The record explicitNonce, ciphertext and tag is written back
    * from offset, so buf needs length + 24 bytes of room there; for example, 100 bytes give 124.
    * The additional data carries the plaintext length, not the record length.
    */
   private int encryptRecord(byte[] buf, int offset, int length, byte contentType) {
      byte[] plaintext = new byte[length];
      System.arraycopy(buf, offset, plaintext, 0, length);
      byte[] explicitNonce = new byte[8];
      this.random.nextBytes(explicitNonce);
      byte[] sequence = this.sequenceNumber.toBytes();
      byte[] aad = this.buildAad(sequence, contentType, length);
      byte[] implicitIv = ((IvParameterSpec)this.paramSpec).getIV();
      byte[] nonce = this.buildNonce(implicitIv, explicitNonce);
      if (debug != null && Debug.isOn(strings[1])) {
         HexDumpEncoder encoder = new HexDumpEncoder();
         System.out.println(strings[25]);
         System.out.println(strings[30]);
         dumpBytes(encoder, nonce);
         System.out.println(strings[28]);
         dumpBytes(encoder, aad);
         System.out.println(strings[26] + length);
         dumpBytes(encoder, plaintext);
      }

      byte[] ciphertext = new byte[length + 16];
      GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
      gcmSpec.setAAD(aad, 0, aad.length);

      try {
         this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, gcmSpec);
         if (debug != null && Debug.isOn(strings[7])) {
            System.out.println(strings[11] + this.cipher.getAlgorithm() + strings[5] + this.cipher.getProvider());
         }

         this.cipher.doFinal(plaintext, 0, length, ciphertext, 0);
      } catch (Exception e) {
         throw new RuntimeException(strings[29] + e.getMessage());
      }

      int recordLength = length + 16 + explicitNonce.length;
      byte[] record = new byte[recordLength];
      System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
      System.arraycopy(ciphertext, 0, record, explicitNonce.length, ciphertext.length);
      // The record is built in a separate array and then copied over the plaintext area, which was
      // already copied out.
      System.arraycopy(record, 0, buf, offset, record.length);
      if (debug != null && Debug.isOn(strings[1])) {
         HexDumpEncoder encoder = new HexDumpEncoder();
         System.out.println(strings[27] + ciphertext.length);
         dumpBytes(encoder, ciphertext);
      }

      this.sequenceNumber.increment();
      return recordLength;
   }

   /**
    * Reverse of encryptBufferRecord: bytes 0 to 7 from position are the explicit nonce, and the
    * rest is ciphertext with a 16-byte tag. Example: 124 bytes give 100 plaintext bytes, and the
    * additional data carries 100. The plaintext is put back from position, the limit is cut to its
    * end and position ends at that limit. A failed tag check throws RuntimeException and leaves
    * the sequence number unchanged.
    */
   private int decryptBufferRecord(ByteBuffer buffer, byte contentType) {
      int position = buffer.position();
      int limit = buffer.limit();
      byte[] explicitNonce = new byte[8];

      for(int i = 0; i < explicitNonce.length; ++i) {
         explicitNonce[i] = buffer.get(position + i);
      }

      byte[] implicitIv = ((IvParameterSpec)this.paramSpec).getIV();
      byte[] nonce = this.buildNonce(implicitIv, explicitNonce);
      int plaintextLength = limit - position - explicitNonce.length - 16;
      byte[] sequence = this.sequenceNumber.toBytes();
      byte[] aad = this.buildAad(sequence, contentType, plaintextLength);
      byte[] ciphertext = new byte[plaintextLength + 16];
      byte[] plaintext = new byte[plaintextLength];

      for(int i = 0; i < plaintextLength + 16; ++i) {
         ciphertext[i] = buffer.get(position + explicitNonce.length + i);
      }

      try {
         GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
         gcmSpec.setAAD(aad, 0, aad.length);
         this.cipher.init(Cipher.DECRYPT_MODE, this.secretKey, gcmSpec);
         if (debug != null && Debug.isOn(strings[7])) {
            System.out.println(strings[11] + this.cipher.getAlgorithm() + strings[5] + this.cipher.getProvider());
         }

         this.cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
      } catch (Exception e) {
         throw new RuntimeException(strings[6] + e.getMessage());
      }

      if (debug != null && Debug.isOn(strings[1])) {
         HexDumpEncoder encoder = new HexDumpEncoder();
         System.out.println(strings[10]);
         System.out.println(strings[4]);
         dumpBytes(encoder, nonce);
         System.out.println(strings[9]);
         dumpBytes(encoder, aad);
         System.out.println(strings[8] + plaintext.length);
         dumpBytes(encoder, plaintext);
      }

      // Only absolute gets ran before this, so this relative put starts at the original position.
      buffer.put(plaintext, 0, plaintextLength);
      buffer.limit(position + plaintextLength);
      this.sequenceNumber.increment();
      return plaintextLength;
   }

   /**
    * Array form of GCM decryption: it refuses fewer than 24 bytes, decrypts a copy, writes the
    * plaintext back at offset and returns length - 24, for example 100 for a 124-byte record.
    */
   private int decryptRecord(byte[] buf, int offset, int length, byte contentType) throws BadPaddingException {
      if (length < 8 + 16) {
         throw new BadPaddingException(strings[13]);
      }

      byte[] record = new byte[length];
      System.arraycopy(buf, offset, record, 0, length);
      byte[] explicitNonce = new byte[8];
      System.arraycopy(record, 0, explicitNonce, 0, explicitNonce.length);
      byte[] implicitIv = ((IvParameterSpec)this.paramSpec).getIV();
      byte[] nonce = this.buildNonce(implicitIv, explicitNonce);
      byte[] ciphertext = new byte[record.length - explicitNonce.length];
      System.arraycopy(record, explicitNonce.length, ciphertext, 0, ciphertext.length);
      byte[] sequence = this.sequenceNumber.toBytes();
      byte[] aad = this.buildAad(sequence, contentType, ciphertext.length - 16);
      byte[] plaintext = new byte[ciphertext.length - 16];
      if (debug != null && Debug.isOn(strings[1])) {
         HexDumpEncoder encoder = new HexDumpEncoder();
         System.out.println(strings[10]);
         System.out.println(strings[4]);
         dumpBytes(encoder, nonce);
         System.out.println(strings[9]);
         dumpBytes(encoder, aad);
         System.out.println(strings[12] + ciphertext.length);
         dumpBytes(encoder, ciphertext);
      }

      try {
         GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
         gcmSpec.setAAD(aad, 0, aad.length);
         this.cipher.init(Cipher.DECRYPT_MODE, this.secretKey, gcmSpec);
         if (debug != null && Debug.isOn(strings[7])) {
            System.out.println(strings[11] + this.cipher.getAlgorithm() + strings[5] + this.cipher.getProvider());
         }

         this.cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
      } catch (Exception e) {
         throw new RuntimeException(strings[6] + e.getMessage());
      }

      if (debug != null && Debug.isOn(strings[1])) {
         HexDumpEncoder encoder = new HexDumpEncoder();
         System.out.println(strings[8] + plaintext.length);
         dumpBytes(encoder, plaintext);
      }

      int plaintextLength = length - 8 - 16;
      System.arraycopy(plaintext, 0, buf, offset, plaintext.length);
      this.sequenceNumber.increment();
      return plaintextLength;
   }

   /**
    * Compares the cipher's algorithm name with one entry of the strings table, ignoring case; the
    * result selects the per-record GCM path throughout the class.
    */
   private boolean isGcm(Cipher target) {
      return target.getAlgorithm().equalsIgnoreCase(strings[24]);
   }

   // sequence number, content type, protocol version and 16-bit length
   private byte[] buildAad(byte[] sequence, byte contentType, int length) {
      // The length goes in big-endian order in the last two bytes; for example, 300 is stored as
      // 0x01, 0x2C. The sequence is expected to be 8 bytes so it ends where the content type
      // begins.
      byte[] aad = new byte[13];
      System.arraycopy(sequence, 0, aad, 0, sequence.length);
      aad[8] = contentType;
      aad[9] = this.protocolVersion.major;
      aad[10] = this.protocolVersion.minor;
      aad[aad.length - 2] = (byte)(length >> 8);
      aad[aad.length - 1] = (byte)length;
      return aad;
   }

   // implicit IV followed by the 8-byte explicit nonce
   private byte[] buildNonce(byte[] implicitIv, byte[] explicitNonce) {
      // The implicit IV must be 4 bytes so the 8-byte explicit part fits (4 + 8 = 12); a longer IV
      // makes the second copy throw.
      byte[] nonce = new byte[12];
      int ivLength = implicitIv.length;
      System.arraycopy(implicitIv, 0, nonce, 0, ivLength);
      System.arraycopy(explicitNonce, 0, nonce, ivLength, 8);
      return nonce;
   }

   /**
    * Prints a hex dump to standard output; a null array prints a fixed line instead, and an
    * IOException is ignored.
    */
   private static void dumpBytes(HexDumpEncoder encoder, byte[] data) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      if (data == null) {
         System.out.println(strings[18]);
      } else {
         try {
            encoder.encodeBuffer(data, stream);
            System.out.println(stream.toString(strings[19]));
            stream.reset();
         } catch (IOException e) {
         }
      }

   }

   /**
    * Copies the range first so only those bytes are dumped.
    */
   private static void dumpRange(HexDumpEncoder encoder, byte[] buf, int offset, int length) {
      byte[] data = new byte[length];
      System.arraycopy(buf, offset, data, 0, length);
      dumpBytes(encoder, data);
   }

   /**
    * Dumps from position to limit; callers restore the position afterwards. A zero limit prints a
    * fixed line instead.
    */
   private static void dumpBuffer(HexDumpEncoder encoder, ByteBuffer buffer) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      if (buffer.limit() == 0) {
         System.out.println(strings[18]);
      } else {
         try {
            encoder.encodeBuffer(buffer, stream);
            System.out.println(stream.toString(strings[19]));
            stream.reset();
         } catch (IOException e) {
         }
      }

   }

   /**
    * A single-character array has that character XORed with a fixed mask; arrays of any other
    * length are returned unchanged.
    */
   private static char[] xorChars(String value) {
      char[] chars = value.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] ^= 0x32;
      return chars;
   }

   /**
    * XORs each character with one of five keys chosen by its index modulo 5, then returns the
    * interned string.
    */
   private static String xorToString(char[] chars) {
      int index = 0;
      while (index < chars.length) {
         int key;
         switch (index % 5) {
         case 0:
            key = 29;
            break;
         case 1:
            key = 107;
            break;
         case 2:
            key = 38;
            break;
         case 3:
            key = 55;
            break;
         default:
            key = 50;
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return new String(chars).intern();
   }

   static {
      // Fills the 34-entry strings table one entry per loop pass: each pass transforms the current
      // input through xorChars and xorToString and stores it at the next index. The first pass, in
      // the default state, stores entry 0, and states 0 to 31 store entries 1 to 32. State 32
      // stores entry 33, publishes the table, creates nullCipher and obtains debug, then leaves
      // the loop.
      String[] decoded = new String[34];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;

      decode:
      while(true) {
         String value = xorToString(xorChars(encoded));
         switch(state) {
         case 0:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 1;
            break;
         case 1:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 2;
            break;
         case 2:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 3;
            break;
         case 3:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 4;
            break;
         case 4:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 5;
            break;
         case 5:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 6;
            break;
         case 6:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 7;
            break;
         case 7:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 8;
            break;
         case 8:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 9;
            break;
         case 9:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 10;
            break;
         case 10:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 11;
            break;
         case 11:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 12;
            break;
         case 12:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 13;
            break;
         case 13:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 14;
            break;
         case 14:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 15;
            break;
         case 15:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 16;
            break;
         case 16:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 17;
            break;
         case 17:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 18;
            break;
         case 18:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 19;
            break;
         case 19:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 20;
            break;
         case 20:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 21;
            break;
         case 21:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 22;
            break;
         case 22:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 23;
            break;
         case 23:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 24;
            break;
         case 24:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 25;
            break;
         case 25:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 26;
            break;
         case 26:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 27;
            break;
         case 27:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 28;
            break;
         case 28:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 29;
            break;
         case 29:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 30;
            break;
         case 30:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 31;
            break;
         case 31:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 32;
            break;
         case 32:
            target[index] = value;
            strings = decoded;
            nullCipher = new TlsCipher();
            debug = Debug.getInstance(xorToString(xorChars("")));
            break decode;
         default:
            target[index] = value;
            target = decoded;
            ++index;
            encoded = "";
            state = 0;
         }
      }
   }
}
