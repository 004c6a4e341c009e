/*
 * Checks IEC formatting in UnitFormatter: when it moves to the next prefix and how it rounds to
 * one decimal.
 */
package io.miviVia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitFormatterTest {
    @Test
    void switchesPrefixAtTheBase() {
        // Below 1024 the count stays in plain bytes with no decimal.
        assertEquals("1023 B", UnitFormatter.formatAsUnit(1023, UnitSystem.IEC, "B"));
        assertEquals("1.0 KiB", UnitFormatter.formatAsUnit(1024, UnitSystem.IEC, "B"));
        // 3 << 19 is 1,572,864, which is 1.5 times 1,048,576.
        assertEquals("1.5 MiB", UnitFormatter.formatAsUnit(3L << 19, UnitSystem.IEC, "B"));
    }

    @Test
    void valueThatWouldRoundToTheBaseUsesTheNextPrefix() {
        assertEquals("1023.9 KiB", UnitFormatter.formatAsUnit(1024 * 1024 - 103, UnitSystem.IEC, "B"));
        // 1,048,575 bytes is 1023.999 KiB, which would round to 1024.0 KiB, so it moves up to 1.0
        // MiB; 1,048,473 above is 1023.899 KiB and stays.
        assertEquals("1.0 MiB", UnitFormatter.formatAsUnit(1024 * 1024 - 1, UnitSystem.IEC, "B"));
    }
}
