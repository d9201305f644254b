/*
 * With the default platform the bundled native library is expected to load without a link error
 * and report at least one slot.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void defaultPlatformLoadsTheBundledLibrary() {
        Configuration.overrideJavaPlatform("default");
        assertTrue(RTS.isSupported());
        assertNull(RTS.getUnsatisfiedLinkError());
        assertTrue(RTS.getTotalSlots() > 0);
    }
}
