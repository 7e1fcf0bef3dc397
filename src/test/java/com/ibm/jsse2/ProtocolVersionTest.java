/*
 * Checks that forMajorMinor maps wire bytes to the version constants, builds a new object for
 * unknown pairs, and that compareTo orders versions by their code.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolVersionTest {

    @Test
    public void wireCodesGiveTheKnownVersions() {
        assertSame(ProtocolVersion.SSL_3, ProtocolVersion.forMajorMinor(3, 0));
        assertSame(ProtocolVersion.TLS_1_0, ProtocolVersion.forMajorMinor(3, 1));
        assertSame(ProtocolVersion.TLS_1_1, ProtocolVersion.forMajorMinor(3, 2));
        assertSame(ProtocolVersion.TLS_1_2, ProtocolVersion.forMajorMinor(3, 3));
        // SSL 2.0 is looked up as 0.2, the order its version bytes take in SSLv2 hellos.
        assertSame(ProtocolVersion.SSL_2, ProtocolVersion.forMajorMinor(0, 2));
    }

    @Test
    public void otherCodesGiveANewVersionWithThatCode() {
        // 3.4 has no constant, so a new object is built, with code major << 8 | minor = 0x0304.
        ProtocolVersion future = ProtocolVersion.forMajorMinor(3, 4);
        assertEquals(0x0304, future.code);
        assertEquals(3, future.major);
        assertEquals(4, future.minor);
    }

    @Test
    public void versionsOrderByCode() {
        assertTrue(ProtocolVersion.SSL_2.compareTo(ProtocolVersion.SSL_3) < 0);
        assertTrue(ProtocolVersion.SSL_3.compareTo(ProtocolVersion.TLS_1_0) < 0);
        assertTrue(ProtocolVersion.TLS_1_2.compareTo(ProtocolVersion.TLS_1_1) > 0);
        // compareTo uses only the code: a looked-up 3.3 equals TLS_1_2, and an unknown higher code
        // sorts above it.
        assertEquals(0, ProtocolVersion.TLS_1_2.compareTo(ProtocolVersion.forMajorMinor(3, 3)));
        assertTrue(ProtocolVersion.forMajorMinor(3, 4).compareTo(ProtocolVersion.TLS_1_2) > 0);
    }
}
