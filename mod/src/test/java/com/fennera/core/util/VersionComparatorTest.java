/*
 * Checks VersionComparator.compare: missing trailing parts count as zero, numeric parts compare by
 * value so 1.10 is above 1.9, non-numeric parts still order, and null equals only null.
 */
package com.fennera.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionComparatorTest {
    @Test
    void comparesNumbersAsNumbersAndMissingPartsAsZero() {
        assertEquals(0, VersionComparator.compare("1.0", "1.0.0"));
        assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
        assertTrue(VersionComparator.compare("1.0.beta", "1.0.alpha") > 0);
        assertEquals(0, VersionComparator.compare(null, null));
        assertNotEquals(0, VersionComparator.compare("1.0", null));
    }
}
