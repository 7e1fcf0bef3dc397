package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord extends ByteArrayInputStream implements Record {
  boolean started = false;

  private boolean closed = false;
  private boolean active = false;

  private ProtocolVersion protocolVersion;
  private HandshakeHash handshakeHash;

  // pos: next read pos
  // count: last read pos
  // hashedPos: position of next hash read

  private int hashedPos;

  InputRecord() {
    super(new byte[16921]);

    // default; can update as handshake proceeds
    setProtocolVersion(ProtocolVersion.DEFAULT_CLIENT);
    hashedPos = pos = count = 5;
  }

  void setProtocolVersion(ProtocolVersion protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  ProtocolVersion getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Clears the started flag preparatory to the next handshake.
   */
  void clearStarted() {
    started = false;
  }

  /**
   * Returns whether or not this <code>InputRecord</code> is "active"; i.e. not
   * finished since the last reset.
   */
  boolean getActive() {
    return active;
  }

  /**
   * Sets whether or not this <code>InputRecord</code> is "active"; i.e. not
   * finished since the last reset.
   */
  void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Returns the contentType of this <code>InputRecord</code>.
   */
  byte getContentType() {
    return buf[0];
  }

  void setHandshakeHash(HandshakeHash handshakeHash) {
    this.handshakeHash = handshakeHash;
  }

  HandshakeHash getHandshakeHash() {
    return handshakeHash;
  }

  void decrypt(CipherBox decryptor, TlsCipher tlsCipher)
      throws BadPaddingException {

    BadPaddingException bpe = null;

    int tagLen          = decryptor.getMacLength();
    int cipheredLength  = count - 5;

    if (!tlsCipher.isNullCipher()) {
      if (!tlsCipher.hasFullBlock(tagLen, cipheredLength)) {
        throw new BadPaddingException(strings[23]);
      }
      try {
        // decrypt the fragment in place
        count = 5 + tlsCipher.decryptInPlace(buf, 5, cipheredLength, tagLen, getContentType());
      } catch (BadPaddingException e) {
        bpe = e;
      }
    }

    if (tagLen != 0) {

      // count is reset to the unencrypted msg size
      int len = count - tagLen - 5;
      if (len < 0) {
        // too short to hold the MAC, but it is still checked
        if (bpe == null) {
          bpe = new BadPaddingException(strings[25]);
        }

        len = cipheredLength - tagLen;
      }

      count -= tagLen;

      if (checkMac(getContentType(), buf, 5, len, decryptor, false) && bpe == null) {
        bpe = new BadPaddingException(strings[22]);
      }

      // run a dummy MAC calculation to keep the timing on par with the
      // other paths
      if (tlsCipher.isCbcMode()) {
        len = blockSpan(decryptor, cipheredLength, len);
        if (len > buf.length) {
          throw new RuntimeException(strings[24]);
        }
        checkMac(getContentType(), buf, 0, len, decryptor, true);
      }
    }

    if (bpe != null) {
      throw bpe;
    }
  }

  /**
   * Check the MAC in this buffer.
   *
   * @return true if badMac
   */
  static boolean checkMac(byte type, byte[] buf, int offset, int len,
      CipherBox decryptor, boolean noInfoLeak) {

    int tagLen = decryptor.getMacLength();
    byte[] hash = decryptor.compute(type, buf, offset, len, noInfoLeak);
    if (hash != null && tagLen == hash.length) {
      int[] results = compareBytes(buf, offset + len, hash);
      return (results[0] != 0);
    } else {
      throw new RuntimeException(strings[21]);
    }
  }

  /**
   * Compares the caclulated hash with appropriate bytes from buf. Compare is
   * written in such a way that execution time does not depend on the bytes
   * being compared.
   */
  private static int[] compareBytes(byte[] buf, int offset, byte[] hash) {

    final int[] results = new int[2];

    results[0] = 0;
    results[1] = 0;

    for (int i = 0; i < hash.length; i++) {
      if (buf[((offset) + i)] != hash[i]) {
        results[0] = results[0] + 1;
      } else {
        results[1] = results[1] + 1; // dummy for timing
      }
    }

    return results;
  }

  /**
   * Calculates the number of bytes necessary to get the entire message
   * through the MAC check.
   */
  static int blockSpan(CipherBox decryptor, int cipherLen, int plainLen) {
    int blockSize = decryptor.getBlockLength();
    int paddingLen = decryptor.getMinimalPaddingLength();

    // difference in MAC blocks between the full and the used length
    return 1 + (int) (Math.ceil((cipherLen + (13 - (blockSize - paddingLen))) / (1.0 * blockSize))
        - Math.ceil((plainLen + (13 - (blockSize - paddingLen))) / (1.0 * blockSize)))
        * decryptor.getBlockLength();
  }

  /**
   * Advances the read position without hashing the skipped bytes.
   */
  void advance(int total) {
    if (total > 0) {
      hashedPos = pos += total;
    }
  }

  /**
   * Updates the handshake hash from starting position through current pos.
   */
  void hashPending() {
    int len = pos - hashedPos;
    if (len > 0) {
      updateHash(buf, hashedPos, len);
      hashedPos = pos;
    }
  }

  private void updateHash(byte[] array, int start, int size) {

    if ((debug != null) && Debug.isOn(strings[12])) {
      try {
        HexDumpEncoder hd = new HexDumpEncoder();
        System.out.println(strings[13] + size);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        hd.encodeBuffer(new ByteArrayInputStream(array, start, size), bos);
        System.out.println(bos.toString(strings[9]));
      } catch (IOException e) {
        // ignore
      }
    }
    handshakeHash.update(array, start, size);
  }

  /**
   * Appends the passed record to this InputRecord and updates internal
   * variables with regard to the start of the data stream. All data from
   * pos (incl.) to end, get appended. Although the hash pointer is updated,
   * no data is "hashed".
   *
   * @param append
   *                the record that should be appended
   * @throws IOException
   *                 propagated
   */
  void append(InputRecord append) throws IOException {
    hashPending();

    if (pos > 5) {
      int newCount = count - pos;
      if (newCount != 0) {
        System.arraycopy(buf, pos, buf, 5, newCount);
      }
      pos = hashedPos = 5;
      count = newCount + 5;
    }

    int len = append.available();
    int newCount = count + len;
    if (buf.length < newCount) {
      byte[] newBuf = new byte[newCount];
      System.arraycopy(buf, 0, newBuf, 0, count);
      buf = newBuf;
    }
    System.arraycopy(append.buf, append.pos, buf, count, (newCount - count));

    // move append record to end (i.e. no hashing of rec)
    int hpos = append.hashedPos - append.pos;
    count = newCount;

    if (pos != 5) {
      throw new SSLProtocolException(strings[5]);
    }

    hashedPos += hpos;
    append.pos = append.count;
  }

  /**
   * Places this record in the inactive, closed state.
   */
  @Override
  public void close() {

    active = false;
    closed = true;

    mark = 0;
    pos = 0;
    count = 0;

  }

  /** Read in data until the buffer is filled. */
  private int readInto(InputStream input, byte[] buf, int offset, int total)
      throws IOException {

    int pos = 0;
    while (pos < total) {
      int cnt = input.read(buf, offset + pos, total - pos);
      if (cnt < 0) {
        return cnt;
      }
      if ((debug != null) && Debug.isOn(strings[11])) {
        try {
          HexDumpEncoder hd = new HexDumpEncoder();
          ByteBuffer bb = ByteBuffer.wrap(buf, offset + pos, cnt);
          System.out.println(strings[10] + bb.remaining());
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          hd.encodeBuffer(bb, bos);
          System.out.println(bos.toString(strings[9]));
        } catch (IOException e) {
          // ignore
        }
      }
      pos += cnt;
      bytesRead += cnt;
    }

    return pos;
  }

  private int bytesRead = 0;

  private byte v2Buffer[] = null;

  /**
   * Reads in an SSL InputRecord from the InputStream in. The caller can then
   * set the position within the InputRecord to start reading elsewhere.
   *
   * @throws IOException
   *                 if the InputStream throws one
   * @throws SSLException
   *                 if an unexpected message is seen
   */
  void readRecord(InputStream in, OutputStream out) throws IOException {
    if (closed) {
      return;
    }

    // Bring as much of the header into memory as possible
    // Decode the header

    if (bytesRead < 5) {
      int n = readInto(in, buf, bytesRead, 5 - bytesRead);
      if (n == -1) {
        throw new EOFException(strings[7]);
      } else if (n == -2) {
        bytesRead = 0;
        hashedPos = pos = count = 5;

        throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
      }

      if (bytesRead != 5) {
        throw new SSLProtocolException(strings[6] + n);
      }

      hashedPos = pos = count = 5;
    }
    // On the first reading attempt the record may be either an SSLv3/TLS
    // record or an SSLv2 hello message.

    if (!started) {
      started = true;
      if (buf[0] >= 20
          && buf[0] <= 23) {
        readTlsRecord(in, out);
      } else {
        // read in SSLv2 hello message
        readSslv2Record(in, out);
      }
    } else {
      // All SSLv3 and TLSv1 messages.
      readTlsRecord(in, out);
    }
  }

  /**
   * Given a ProtocolVersion, verifies that it's a valid SSL/TLS protocol
   * version, and in the right range.
   */
  static void checkVersion(ProtocolVersion protocol, boolean allowSSL20Hello)
      throws SSLException {
    int major = protocol.major & 0xFF;
    if (protocol.code < ProtocolVersion.MINIMUM_SUPPORTED.code
        || major > (ProtocolVersion.MAXIMUM_SUPPORTED.major & 0xFF)) {
      if (!allowSSL20Hello || (protocol.code != ProtocolVersion.SSL_2.code)) {
        throw new SSLException(strings[8] + protocol);
      }
    }
  }

  private void readTlsRecord(InputStream in, OutputStream out)
      throws IOException {
    ProtocolVersion srvProtocol = ProtocolVersion.forMajorMinor(buf[1],
        buf[2]);

    // Time to validate the version number of the record.
    checkVersion(srvProtocol, false);

    int contentLen = ((buf[3] & 0xFF) << 8)
        + (buf[4] & 0xFF);
    if ((contentLen < 0) || (contentLen > 33300)) {
      throw new SSLProtocolException(strings[15] + contentLen
          + strings[17] + buf.length);
    }

    // grow the buffer if needed
    if (contentLen > (buf.length - 5)) {
      byte[] newBuf = new byte[contentLen + 5];
      System.arraycopy(buf, 0, newBuf, 0, 5);
      buf = newBuf;
    }
    if (bytesRead < 5 + contentLen) {
      readInto(in, buf, bytesRead, 5 + contentLen - bytesRead);
      if (bytesRead - 5 != contentLen) {
        SSLException ssle = new SSLException(strings[7]);
        if (bytesRead - 5 < contentLen) {
          bytesRead = 0;
          count = pos = 0;

          throw (SSLException) ssle.initCause(new BufferUnderflowException());
        }

        throw ssle;
      }
    }
    if (bytesRead >= (5 + contentLen)) {
      count = 5 + contentLen;
      bytesRead = 0;
    }

    if ((debug != null) && Debug.isOn(strings[20])) {
      if ((count < 0) || (count > 16916)) {
        System.out.println(Thread.currentThread().getName() + strings[16]
            + strings[18] + count);
      }
      System.out.println(Thread.currentThread().getName() + strings[14]
          + srvProtocol + " " + contentTypeName(getContentType())
          + strings[19] + available());
    }

  }

  private static final byte emptyBytes[] = {};

  private void readSslv2Record(InputStream in, OutputStream out)
      throws IOException {
    // The first two bytes are the record length.
    // Byte 3:
    // 1 - CLIENT_HELLO
    // 4 - error
    // Bytes 4,5:
    // major version
    // minor version
    if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
      ProtocolVersion reqProtocol = ProtocolVersion.forMajorMinor(buf[3], buf[4]);

      if (reqProtocol == ProtocolVersion.SSL_2) {
        try {
          writeBytes(out, emptyBytes, 0, emptyBytes.length);
        } catch (Exception e) {
          // ignore
        }

        throw new SSLException(strings[26]);
      }

      // Grab the rest of the record
      int len = ((buf[0] & 0x7F) << 8) + (buf[1] & 0xFF) - 3;
      if (len < 6) {
        throw new SSLProtocolException("Invalid SSLv2 client hello length: " + len);
      }
      if (v2Buffer == null || v2Buffer.length < len) {
        v2Buffer = new byte[len];
      }

      if (bytesRead < 5 + len) {
        int n = readInto(in, v2Buffer, bytesRead - 5, len + 5 - bytesRead);
        if (n < 0) {
          if (n == -2) {
            // incomplete
            bytesRead = 0;
            count = pos = 0;

            throw (SSLException) new SSLException("").initCause(new BufferUnderflowException());
          }

          throw new EOFException(strings[7]);
        }
        bytesRead = 0;
      }

      updateHash(buf, 2, 3);
      updateHash(v2Buffer, 0, len);
      convertV2Hello(v2Buffer, len);
      v2Buffer = null;
      hashedPos = count;

      if ((debug != null) && Debug.isOn(strings[20])) {
        System.out.println(Thread.currentThread().getName() + strings[28]
            + contentTypeName(getContentType()) + strings[30] + available());
      }

      return;
    }

    // Looks like SSL V2.0 error message.
    if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
      throw new SSLException(strings[27]);
    }

    for (int i = 0; i < emptyBytes.length; i++) {
      if (buf[i] != emptyBytes[i]) {
        throw new SSLException(strings[29]);
      }
    }
    throw new SSLException(strings[27]);
  }

  void writeBytes(OutputStream out, byte[] bytes, int start, int number)
      throws IOException {
    out.write(bytes, 0, number);
    out.flush();
  }

  /**
   * Converts an SSLv2.0 client hello message into a v3/TLS client hello
   * handshake record in this buffer.
   */
  private void convertV2Hello(byte v2Hello[], int v2Len) throws SSLException {

    if (v2Len < 6 || v2Len > v2Hello.length) {
      throw new SSLProtocolException("Invalid SSLv2 client hello length: " + v2Len);
    }

    // Record header: handshake content type, version taken from the hello.
    buf[0] = 22;
    buf[1] = buf[3];
    buf[2] = buf[4];

    buf[0x05] = 1; // HandShake type: HandShakeMessage.ct_client_hello
    buf[0x09] = buf[1];
    buf[0x0A] = buf[2];

    // start packaging the client_hello bytes:
    count = 5 + 6;

    // length of ciphersuite spec
    int cslen = ((v2Hello[0] & 0x00FF) << 8) + (v2Hello[1] & 0x00FF);

    // session ID length
    int sidlen = ((v2Hello[2] & 0x00FF) << 8) + (v2Hello[3] & 0x00FF);

    // challenge ID length
    int chalen = ((v2Hello[4] & 0x00FF) << 8) + (v2Hello[5] & 0x00FF);
    if (6 + cslen + sidlen + chalen > v2Len || sidlen > 0xFF) {
      throw new SSLProtocolException("Invalid SSLv2 client hello lengths");
    }

    // make sure the converted hello fits into the buffer
    int needed = 5 + 6 + 32 + 1 + sidlen + 2 + ((cslen + 2) / 3) * 2 + 2;
    if (buf.length < needed) {
      byte[] newBuf = new byte[needed];
      System.arraycopy(buf, 0, newBuf, 0, count);
      buf = newBuf;
    }
    int position = 6 + cslen + sidlen;

    // the v3 random is 32 bytes taken from the challenge
    if (chalen < 32) {

      // left-pad a short challenge with zeros
      for (int i = 0; i < (32 - chalen); i++) {
        buf[count++] = 0;
      }
      System.arraycopy(v2Hello, position, buf, count, chalen);
      count += chalen;
    } else {
      // use only the last 32 bytes of the challenge
      int bytesToCopy = 32;
      System.arraycopy(v2Hello, position + (chalen - 32), buf, count, bytesToCopy);
      count += bytesToCopy;
    }
    position -= sidlen;

    // copy the session ID
    buf[count++] = (byte) sidlen;
    System.arraycopy(v2Hello, position, buf, count, sidlen);
    count += sidlen;
    position -= cslen;
    int secount = count + 2;

    // translate the cipher suites
    for (int i = 0; i + 2 < cslen; i += 3) {
      if (v2Hello[position + i] != 0) {
        continue; // ignore "V2-only" cipher specs
      }

      // cipher suite half we ignore is in v2Hello[position+i+0]
      buf[secount++] = v2Hello[position + i + 1];
      buf[secount++] = v2Hello[position + i + 2];
    }

    cslen = secount - (count + 2);

    // store the cipher suite spec length
    buf[count++] = (byte) (cslen >>> 8);
    buf[count++] = (byte) cslen;
    count += cslen;

    // Compression:
    buf[count++] = 1;
    buf[count++] = 0;

    // Finally update the V3 record size
    // and the 3 byte handshake message length accordingly.

    // record length
    buf[0x03] = (byte) ((count - 5) >>> 8);
    buf[0x04] = (byte) (count - 5);

    // handshake message length
    buf[0x06] = 0;
    buf[0x07] = (byte) (count - 5 - 4 >>> 8);
    buf[0x08] = (byte) (count - 5 - 4);

    pos = 5;
  }

  /**
   * Returns the content type as a string
   */
  static String contentTypeName(int ct) {
    switch (ct) {
    case 20:
      return strings[0];

    case 21:
      return strings[2];

    case 22:
      return strings[4];

    case 23:
      return strings[1];

    default:
      return strings[3] + ct;
    }
  }

  /**
   * Returns whether the ciphertext, less the MAC, is larger than max while
   * max stays below the maximum fragment size.
   */
  boolean canBuffer(int max, CipherBox decryptor) {

    int cipherOnlySize = count - 5 - decryptor.getMacLength();
    if (cipherOnlySize > max) {
      if (max < 16384) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  // debug
  static final Debug debug = Debug.getInstance(decodeToString(decodeChars("")));

  private static final String[] strings;

  static {
    String[] strs = new String[] { decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")),
        decodeToString(decodeChars("")) };
    strings = strs;
  }

  // Unmasks a stored string: each character is XORed with a key that
  // cycles with its index.
  private static String decodeToString(char[] chars) {
    int length = chars.length;
    int index = 0;
    char[] target = chars;
    boolean checkEnd = length != 1;
    while (true) {
      if (checkEnd) {
        int limit = length;
        if (limit > index) {
          target = chars;
          length = limit;
          checkEnd = false;
          continue;
        }
        return new String(target).intern();
      }
      for (int at = index, current = target[at];;) {
        int key;
        switch (index % 5) {
        case 0:
          key = 108;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 13;
          break;
        default:
          key = 111;
          break;
        }
        target[at] = (char) (current ^ key);
        index++;
        if (length != 0) {
          checkEnd = true;
          break;
        }
        {
          at = length;
          current = target[at];
        }
      }
    }
  }

  // A stored string of a single character is additionally masked.
  private static char[] decodeChars(String string) {
    char[] chars = string.toCharArray();
    while (true) {
      if (chars.length != 1) {
        return chars;
      }
      if (chars.length != 0) {
        break;
      }
    }
    chars[0] ^= 111;
    return chars;
  }
}
