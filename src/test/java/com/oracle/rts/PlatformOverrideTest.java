/*
 * With a platform name that has no native folder, loading fails: the link error names the path
 * that was tried, and runtime calls then throw UnsatisfiedLinkError.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlatformOverrideTest {
    @Test
    void anotherPlatformLooksInItsOwnFolder() {
        Configuration.overrideJavaPlatform("nowhere");
        assertFalse(RTS.isSupported());
        assertTrue(RTS.getUnsatisfiedLinkError().getMessage().contains("/native/nowhere/librts.so"));
        assertThrows(UnsatisfiedLinkError.class, RTS::getTotalSlots);
    }
}
