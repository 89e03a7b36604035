/*
 * Holds the parsed build configuration as public fields, plus helpers that answer version
 * questions from it. GameVersionsConfig treats each entry's position in its versions list as the
 * version order, so its minimum, maximum and at-most checks come from list indices, not from
 * parsing version strings. BlocksPerVersionConfig merges two block-to-version sources into one
 * lookup map. The packager reads gameVersions, packsSplit, staticAssets and respackopts to decide
 * which archives to write and what goes into each.
 */
package com.fennera.core.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Configs {
    public GameVersionsConfig gameVersions;
    public Map<String, TomlGroup> groupsDef;
    public Map<String, TomlGroup> packsSplit;
    public Map<String, TomlGroup> groupRelations;
    public List<String> renderOrder;
    public BlocksPerVersionConfig blocksPerVersion;
    public Map<String, StaticAssetModule> staticAssets; // Sezione di asset statici nativi
    public RespackoptsConfig respackopts; // Configurazione resourcepackopts
    public String textureVersion; // Versione degli asset

    /**
     * Read by the packager: enabled gates the respackopts.json5, lang and .rpo outputs, a version
     * of zero or less becomes 12, and a null or empty capabilities list becomes the single entry
     * DirFilter.
     */
    public static class RespackoptsConfig {
        public boolean enabled;
        public int version;
        public List<String> capabilities;
    }

    public static class StaticAssetModule {
        public boolean enabled;
        /**
         * A "*" entry applies the module to every pack, otherwise the pack name must be listed; a
         * null list applies it to none.
         */
        public List<String> target_packs;
        /**
         * When null or blank, the module's map key is used as the folder instead.
         */
        public String path;
        public String description;
    }

    public static class GameVersionEntry {
        public String version;
        public BigDecimal pack_format;
    }

    public static class GameVersionsConfig {
        public List<GameVersionEntry> versions;

        // Helper metodi
        public String getMinVersion() {
            // The first list entry counts as the minimum because list order is the version order.
            if (versions != null && !versions.isEmpty()) {
                return versions.get(0).version;
            }
            return "1.6.1"; // Fallback di sicurezza
        }

        public String getMaxVersion() {
            if (versions != null && !versions.isEmpty()) {
                return versions.get(versions.size() - 1).version;
            }
            return "26.2"; // Fallback di sicurezza
        }

        public List<String> getOrderedVersions() {
            if (versions != null && !versions.isEmpty()) {
                // Stream.toList gives an unmodifiable list; callers get null rather than an empty
                // list when nothing is configured.
                return versions.stream().map(v -> v.version).toList();
            }
            return null;
        }

        public Map<String, Integer> getVersionIndexMap() {
            if (versions != null && !versions.isEmpty()) {
                Map<String, Integer> m = new HashMap<>();
                // If a version string appears twice, the later index overwrites the earlier one.
                for (int i = 0; i < versions.size(); i++) {
                    m.put(versions.get(i).version, i);
                }
                return m;
            }
            return null;
        }

        public boolean isVersionAtMost(String v1, String targetVersion) {
            // Any missing input counts as satisfied, so an unconfigured list or a blank bound
            // never excludes anything.
            if (versions == null || versions.isEmpty() || v1 == null || targetVersion == null || v1.isEmpty() || targetVersion.isEmpty()) {
                return true;
            }
            Map<String, Integer> indices = getVersionIndexMap();
            Integer idx1 = indices.get(v1);
            Integer idxTarget = indices.get(targetVersion);
            // Versions absent from the list also pass; e.g. with versions [1.12, 1.16],
            // isVersionAtMost("1.16", "1.12") compares 1 <= 0 and returns false, while any unknown
            // string returns true.
            if (idx1 == null || idxTarget == null) {
                return true;
            }
            return idx1 <= idxTarget;
        }
    }

    public static class TomlGroup {
        public List<String> items;
    }

    public static class BlocksPerVersionConfig {
        public Map<String, List<String>> versions; // es: "1.13" -> ["oak_log", "birch_log"]
        public Map<String, String> blocks;         // es: "oak_log" -> "1.13"

        /**
         * Costruisce la mappa dei blocchi con la relativa versione.
         */
        public Map<String, String> getBlockVersionMap() {
            Map<String, String> m = new HashMap<>();
            if (blocks != null) {
                m.putAll(blocks);
            }
            // Entries from versions are applied after blocks, so a block listed in both keeps the
            // version from versions; e.g. blocks {oak_log: 1.14} plus versions {1.13: [oak_log]}
            // give oak_log -> 1.13.
            if (versions != null) {
                for (var entry : versions.entrySet()) {
                    for (String blockID : entry.getValue()) {
                        m.put(blockID, entry.getKey());
                    }
                }
            }
            return m;
        }
    }
}
