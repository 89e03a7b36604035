/*
 * Splits the selected game versions that lie between two bounds into groups of configured entries
 * that may share one output. plan finds both bounds by position in the configured version list,
 * keeps only selected entries between them, and then walks the kept entries in list order. It
 * closes the current group whenever canShareRange refuses to join the next entry. For example,
 * selected entries at indices 2, 3 and 5 become at least two groups because index 4 is missing.
 */
package com.fennera.core.compiler;

import com.fennera.core.model.Configs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VersionRangePlanner {

    /**
     * Holds the version strings of the first and last entries of one group, not of the requested
     * bounds.
     */
    public record VersionRange(String minimumVersion, String maximumVersion) {}

    public List<VersionRange> plan(
            String minimumVersion,
            String maximumVersion,
            List<String> selectedVersions,
            Configs.GameVersionsConfig gameVersions
    ) {
        List<Configs.GameVersionEntry> entries = gameVersions.versions;
        // An unknown bound falls back to the first or last entry, so a missing minimum means "from
        // the start of the list".
        int startIndex = findVersionIndex(entries, minimumVersion, 0);
        int endIndex = findVersionIndex(entries, maximumVersion, entries.size() - 1);
        // Bounds given in reverse list order are swapped, so the same indices are planned either
        // way.
        if (startIndex > endIndex) {
            int previousStart = startIndex;
            startIndex = endIndex;
            endIndex = previousStart;
        }

        // Selection is matched by exact version string; duplicate selections collapse.
        Set<String> selected = new HashSet<>(selectedVersions);
        List<Integer> activeIndices = new ArrayList<>();
        for (int index = startIndex; index <= endIndex; index++) {
            if (selected.contains(entries.get(index).version)) {
                activeIndices.add(index);
            }
        }
        if (activeIndices.isEmpty()) {
            return List.of();
        }

        List<VersionRange> ranges = new ArrayList<>();
        int rangeStart = activeIndices.get(0);
        int previousIndex = rangeStart;
        BigDecimal previousFormat = entries.get(rangeStart).pack_format;

        for (int position = 1; position < activeIndices.size(); position++) {
            int currentIndex = activeIndices.get(position);
            BigDecimal currentFormat = entries.get(currentIndex).pack_format;

            boolean shouldBreak = !canShareRange(previousIndex, currentIndex, previousFormat, currentFormat);

            if (shouldBreak) {
                ranges.add(toRange(entries, rangeStart, previousIndex));
                rangeStart = currentIndex;
            }

            previousIndex = currentIndex;
            previousFormat = currentFormat;
        }

        // The group still open after the loop is closed here, so a single kept entry yields one
        // range whose minimum and maximum are equal.
        ranges.add(toRange(entries, rangeStart, previousIndex));
        return ranges;
    }

    private static VersionRange toRange(List<Configs.GameVersionEntry> entries, int startIndex, int endIndex) {
        return new VersionRange(entries.get(startIndex).version, entries.get(endIndex).version);
    }

    private static int findVersionIndex(List<Configs.GameVersionEntry> entries, String version, int fallback) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).version.equals(version)) {
                return index;
            }
        }
        return fallback;
    }

    /**
     * Values of 69 and above are tier 3, 18 through below 69 are tier 2, and anything lower is
     * tier 1.
     */
    static int formatTier(BigDecimal packFormat) {
        if (packFormat.compareTo(BigDecimal.valueOf(69)) >= 0) return 3;
        if (packFormat.compareTo(BigDecimal.valueOf(18)) >= 0) return 2;
        return 1;
    }

    /**
     * Entries join only when adjacent in the list and in the same tier; tier 1 also needs equal
     * formats. Indices 4 and 5 with formats 15 and 15 share; 15 and 16 break; 20 and 22 share
     * (tier 2); 17 and 18 break (tiers differ); indices 4 and 6 always break.
     */
    static boolean canShareRange(
            int previousIndex,
            int currentIndex,
            BigDecimal previousFormat,
            BigDecimal currentFormat
    ) {
        if (currentIndex != previousIndex + 1) return false;
        int previousTier = formatTier(previousFormat);
        int currentTier = formatTier(currentFormat);
        if (previousTier != currentTier) return false;
        // compareTo ignores scale, so formats read as 15 and 15.0 still count as equal.
        return previousTier != 1 || currentFormat.compareTo(previousFormat) == 0;
    }
}
