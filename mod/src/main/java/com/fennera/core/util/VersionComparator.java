package com.fennera.core.util;

import java.math.BigInteger;

/**
 * Orders dot-separated versions part by part.
 */
public final class VersionComparator {
    private VersionComparator() {
    }

    /**
     * Parts compare as numbers where both are numbers and as text otherwise; missing trailing
     * parts count as 0, so "1.0" equals "1.0.0". Null equals only null and sorts first.
     */
    public static int compare(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        // split drops trailing empty parts, so "1.0." compares like "1.0".
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int index = 0; index < Math.max(firstParts.length, secondParts.length); index++) {
            String firstPart = index < firstParts.length ? firstParts[index] : "0";
            String secondPart = index < secondParts.length ? secondParts[index] : "0";
            // BigInteger keeps long parts from overflowing, and "1.10" sorts after "1.9". Mixed
            // parts compare as text, so "10" sorts before "9a".
            int result = isNumber(firstPart) && isNumber(secondPart)
                    ? new BigInteger(firstPart).compareTo(new BigInteger(secondPart))
                    : firstPart.compareTo(secondPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static boolean isNumber(String part) {
        // Only ASCII digits match here.
        return part.matches("\\d+");
    }
}
