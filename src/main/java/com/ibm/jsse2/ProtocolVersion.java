/*
 * Models a protocol version as a 16-bit code, with the major number in the high byte and the minor
 * number in the low byte, plus a name taken from a string table. The static initializer must build
 * that table first, because the shared instances and name arrays built after it read its entries.
 * forMajorMinor packs two bytes into a code, and forCode then returns a matching shared instance
 * or builds a new one. forName maps a name back to a shared instance, and instances sort by code.
 */
package com.ibm.jsse2;

public final class ProtocolVersion implements Comparable<ProtocolVersion> {
    /**
     * Nine entries, filled only in the static initializer; index 0 is the null-name message, 1 an
     * extra name for SSL_3, 2 the prefix for unlisted codes, and 3 to 8 the instance names.
     */
    private static final String[] STRINGS;
    static final int MASK = 65535;
    static final int NULL_CODE = 0;
    static final ProtocolVersion UNKNOWN;
    static final ProtocolVersion SSL_2;
    static final ProtocolVersion SSL_3;
    static final ProtocolVersion TLS_1_0;
    static final ProtocolVersion TLS_1_1;
    static final ProtocolVersion TLS_1_2;
    static final int SSL_3_CODE = 768;
    static final int TLS_1_0_CODE = 769;
    static final int TLS_1_1_CODE = 770;
    static final int TLS_1_2_CODE = 771;
    static final ProtocolVersion MINIMUM_SUPPORTED;
    static final ProtocolVersion MAXIMUM_SUPPORTED;
    static final ProtocolVersion DEFAULT_SERVER;
    static final ProtocolVersion DEFAULT_CLIENT;
    static final String[] ALL_NAMES;
    static final String[] SUPPORTED_NAMES;
    static final String[] DEFAULT_NAMES;
    static final String[] SSL_3_NAME_ARRAY;
    static final String[] TLS_1_0_NAME_ARRAY;
    static final String[] TLS_1_0_ALT_NAME_ARRAY;
    static final String[] TLS_1_1_NAME_ARRAY;
    static final String[] TLS_1_2_NAME_ARRAY;
    /**
     * Packed as major * 256 + minor; for example TLS_1_2_CODE 771 is 3 * 256 + 3.
     */
    public final int code;
    public final byte major;
    public final byte minor;
    final String name;

    /**
     * Splits the code into bytes; for UNKNOWN's code -1, both the shifted high part and the low
     * byte cast to byte -1.
     */
    private ProtocolVersion(final int code, final String name) {
        this.code = code;
        this.name = name;
        this.major = (byte)(code >>> 8);
        this.minor = (byte)(code & 0xFF);
    }

    /**
     * Only the five listed codes return shared instances, so UNKNOWN is never returned here. Any
     * other code gets a new object on every call, so callers must compare those by code rather
     * than by identity.
     */
    private static ProtocolVersion forCode(final int code) {
        if (code == ProtocolVersion.SSL_2.code) {
            return ProtocolVersion.SSL_2;
        }
        if (code == ProtocolVersion.SSL_3.code) {
            return ProtocolVersion.SSL_3;
        }
        if (code == ProtocolVersion.TLS_1_0.code) {
            return ProtocolVersion.TLS_1_0;
        }
        if (code == ProtocolVersion.TLS_1_1.code) {
            return ProtocolVersion.TLS_1_1;
        }
        if (code == ProtocolVersion.TLS_1_2.code) {
            return ProtocolVersion.TLS_1_2;
        }
        // The two numbers are joined with no separator; code 772 (major 3, minor 4) gives the
        // prefix followed by "34".
        final String name = ProtocolVersion.STRINGS[2] + (code >>> 8 & 0xFF) + "" + (code & 0xFF);
        return new ProtocolVersion(code, name);
    }

    /**
     * Masks each argument to its low 8 bits before packing, so (3, 1) and (0x103, 1) both yield
     * code 769 and the TLS_1_0 instance.
     */
    public static ProtocolVersion forMajorMinor(final int major, final int minor) {
        return forCode((major & 0xFF) << 8 | (minor & 0xFF));
    }

    /**
     * Matching is exact and case-sensitive, and only SSL_3 has a second accepted name; the names
     * of SSL_2 and UNKNOWN are rejected, and the rejected name becomes the exception message.
     */
    static ProtocolVersion forName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException(ProtocolVersion.STRINGS[0]);
        }
        if (name.equals(ProtocolVersion.SSL_3.name) || name.equals(ProtocolVersion.STRINGS[1])) {
            return ProtocolVersion.SSL_3;
        }
        if (name.equals(ProtocolVersion.TLS_1_0.name)) {
            return ProtocolVersion.TLS_1_0;
        }
        if (name.equals(ProtocolVersion.TLS_1_1.name)) {
            return ProtocolVersion.TLS_1_1;
        }
        if (name.equals(ProtocolVersion.TLS_1_2.name)) {
            return ProtocolVersion.TLS_1_2;
        }
        throw new IllegalArgumentException(name);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(final ProtocolVersion other) {
        // Subtraction cannot overflow, because codes range only from -1 to 65535, so UNKNOWN sorts
        // before every other version.
        return this.code - other.code;
    }

    // First decoding step: a single-character string gets its character XORed with 0x76.
    private static char[] toXorChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length < 2 && chars.length != 0) {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    // Second decoding step: each character is XORed with a key chosen by its position modulo 5.
    private static String decryptToString(final char[] chars) {
        for (int n = 0; n < chars.length; n++) {
            final int key;
            switch (n % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[n] = (char)(chars[n] ^ key);
        }
        // Interning makes equal results share one pooled object.
        return new String(chars).intern();
    }

    static {
        final String[] array = new String[9];
        array[0] = decryptToString(toXorChars(""));
        array[1] = decryptToString(toXorChars(""));
        array[2] = decryptToString(toXorChars(""));
        array[3] = decryptToString(toXorChars(""));
        array[4] = decryptToString(toXorChars(""));
        array[5] = decryptToString(toXorChars(""));
        array[6] = decryptToString(toXorChars(""));
        array[7] = decryptToString(toXorChars(""));
        array[8] = decryptToString(toXorChars(""));
        STRINGS = array;
        // These instances must come after the STRINGS assignment, because their names are read
        // from it.
        UNKNOWN = new ProtocolVersion(-1, ProtocolVersion.STRINGS[7]);
        SSL_2 = new ProtocolVersion(2, ProtocolVersion.STRINGS[3]);
        SSL_3 = new ProtocolVersion(SSL_3_CODE, ProtocolVersion.STRINGS[5]);
        TLS_1_0 = new ProtocolVersion(TLS_1_0_CODE, ProtocolVersion.STRINGS[8]);
        TLS_1_1 = new ProtocolVersion(TLS_1_1_CODE, ProtocolVersion.STRINGS[4]);
        TLS_1_2 = new ProtocolVersion(TLS_1_2_CODE, ProtocolVersion.STRINGS[6]);
        // The supported range runs from code 768 to 771, and both defaults are code 769.
        MINIMUM_SUPPORTED = ProtocolVersion.SSL_3;
        MAXIMUM_SUPPORTED = ProtocolVersion.TLS_1_2;
        DEFAULT_SERVER = ProtocolVersion.TLS_1_0;
        DEFAULT_CLIENT = ProtocolVersion.TLS_1_0;
        // ALL_NAMES and DEFAULT_NAMES each pair the SSL_3 name with a second entry that is built
        // by the same two steps but is not stored in STRINGS.
        ALL_NAMES = new String[] { ProtocolVersion.STRINGS[5], decryptToString(toXorChars("")) };
        // Lists the four supported names in ascending code order, from 768 to 771.
        SUPPORTED_NAMES = new String[] { ProtocolVersion.STRINGS[5], ProtocolVersion.STRINGS[8], ProtocolVersion.STRINGS[4], ProtocolVersion.STRINGS[6] };
        DEFAULT_NAMES = new String[] { ProtocolVersion.STRINGS[5], decryptToString(toXorChars("")) };
        SSL_3_NAME_ARRAY = new String[] { ProtocolVersion.STRINGS[5] };
        TLS_1_0_NAME_ARRAY = new String[] { ProtocolVersion.STRINGS[8] };
        // Holds the same table entry as TLS_1_0_NAME_ARRAY.
        TLS_1_0_ALT_NAME_ARRAY = new String[] { ProtocolVersion.STRINGS[8] };
        TLS_1_1_NAME_ARRAY = new String[] { ProtocolVersion.STRINGS[4] };
        TLS_1_2_NAME_ARRAY = new String[] { ProtocolVersion.STRINGS[6] };
    }
}
