/*
 * Builds a game version config in memory and checks how VersionRangePlanner splits a selection
 * into ranges, including swapped bounds and narrower bounds.
 */
package com.fennera.core.compiler;

import com.fennera.core.compiler.VersionRangePlanner.VersionRange;
import com.fennera.core.model.Configs;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VersionRangePlannerTest {
    /**
     * Arguments come in pairs of a version string and an Integer format; any other type fails the
     * cast.
     */
    private static Configs.GameVersionsConfig versions(Object... versionsAndFormats) {
        Configs.GameVersionsConfig config = new Configs.GameVersionsConfig();
        config.versions = new ArrayList<>();
        for (int index = 0; index < versionsAndFormats.length; index += 2) {
            Configs.GameVersionEntry entry = new Configs.GameVersionEntry();
            entry.version = (String) versionsAndFormats[index];
            entry.pack_format = BigDecimal.valueOf((Integer) versionsAndFormats[index + 1]);
            config.versions.add(entry);
        }
        return config;
    }

    @Test
    void splitsAtAGapATierChangeAndAFormatChangeInTheLowestTier() {
        // 1.20.4 is left out of the selection, so 1.20.5 starts its own range, and 1.20.2 and
        // 1.20.3 share a range despite formats 18 and 22.
        Configs.GameVersionsConfig config = versions("1.19.4", 13, "1.20", 15, "1.20.1", 15, "1.20.2", 18,
                "1.20.3", 22, "1.20.4", 22, "1.20.5", 32);
        List<String> selected = List.of("1.19.4", "1.20", "1.20.1", "1.20.2", "1.20.3", "1.20.5");
        VersionRangePlanner planner = new VersionRangePlanner();

        List<VersionRange> expected = List.of(new VersionRange("1.19.4", "1.19.4"), new VersionRange("1.20", "1.20.1"),
                new VersionRange("1.20.2", "1.20.3"), new VersionRange("1.20.5", "1.20.5"));
        assertEquals(expected, planner.plan("1.19.4", "1.20.5", selected, config));
        // Swapping the minimum and maximum gives the same plan.
        assertEquals(expected, planner.plan("1.20.5", "1.19.4", selected, config));
        // Bounds of 1.20 and 1.20.4 drop the 1.19.4 and 1.20.5 ranges, keeping the middle two.
        assertEquals(expected.subList(1, 3), planner.plan("1.20", "1.20.4", selected, config));
    }
}
