/*
 * Reads the TOML files of a configuration directory into one Configs object, using the bundled
 * NightConfig FileConfig. Each file is opened, loaded and closed within its own try-with-resources
 * block. Every file is optional. A missing group file yields an empty map and a missing
 * texture_version.toml yields "3.0", while other missing files leave their field unset. Malformed
 * values, such as a missing or non-positive pack_format, throw and abort the whole load.
 * saveTextureVersion writes the one value that is stored back.
 */
package com.fennera.core.config;

import com.fennera.core.model.Configs;
import com.fennera.core.shadow.nightconfig.core.Config;
import com.fennera.core.shadow.nightconfig.core.file.FileConfig;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigLoader {

    public static Configs loadConfigs(File configDir) {
        Configs configs = new Configs();
        
        // loadTomlMap returns an empty map for an absent file, so these three fields are never
        // null after loading.
        configs.groupsDef = loadTomlMap(new File(configDir, "groups_def.toml"));
        configs.groupRelations = loadTomlMap(new File(configDir, "group_relations.toml"));
        configs.packsSplit = loadTomlMap(new File(configDir, "packs_split.toml"));

        File renderOrderFile = new File(configDir, "render_order.toml");
        if (renderOrderFile.exists()) {
            try (FileConfig toml = FileConfig.of(renderOrderFile)) {
                toml.load();
                // Whatever value the "order" key holds is assigned directly, with no check of its
                // type.
                configs.renderOrder = toml.get("order");
            }
        }

        File gameVersionsFile = new File(configDir, "game_versions.toml");
        if (gameVersionsFile.exists()) {
            try (FileConfig toml = FileConfig.of(gameVersionsFile)) {
                toml.load();
                // The config and its list are created as soon as the file exists, so a file
                // without a versions array yields an empty list rather than an unset field.
                configs.gameVersions = new Configs.GameVersionsConfig();
                configs.gameVersions.versions = new ArrayList<>();
                List<Config> versions = toml.get("versions");
                if (versions != null) {
                    for (Config vConf : versions) {
                        Configs.GameVersionEntry entry = new Configs.GameVersionEntry();
                        entry.version = vConf.get("version");
                        Number packFormat = vConf.get("pack_format");
                        if (packFormat == null) {
                            throw new IllegalArgumentException("Missing pack_format for Minecraft version " + entry.version);
                        }
                        // Going through toString turns both integer and decimal TOML numbers into
                        // BigDecimal, so 15 stays 15 and 15.0 becomes 15.0; the planner compares
                        // these with compareTo.
                        entry.pack_format = new BigDecimal(packFormat.toString());
                        // Zero or negative formats are rejected with an exception that stops the
                        // entire load, not just this entry.
                        if (entry.pack_format.signum() <= 0) {
                            throw new IllegalArgumentException("pack_format must be positive for Minecraft version " + entry.version);
                        }
                        configs.gameVersions.versions.add(entry);
                    }
                }
            }
        }

        File blocksPerVersionFile = new File(configDir, "blocks_per_version.toml");
        if (blocksPerVersionFile.exists()) {
            try (FileConfig toml = FileConfig.of(blocksPerVersionFile)) {
                toml.load();
                configs.blocksPerVersion = new Configs.BlocksPerVersionConfig();
                configs.blocksPerVersion.versions = new HashMap<>();
                configs.blocksPerVersion.blocks = new HashMap<>();

                Config versionsConf = toml.get("versions");
                if (versionsConf != null) {
                    for (Map.Entry<String, Object> entry : versionsConf.valueMap().entrySet()) {
                        // Only list values are kept; other values under versions are skipped, null
                        // items are dropped, and the remaining items are stored via toString.
                        if (entry.getValue() instanceof List) {
                            List<Object> rawList = (List<Object>) entry.getValue();
                            List<String> stringList = new ArrayList<>();
                            for (Object item : rawList) {
                                if (item != null) {
                                    stringList.add(item.toString());
                                }
                            }
                            configs.blocksPerVersion.versions.put(entry.getKey(), stringList);
                        }
                    }
                }

                Config blocksConf = toml.get("blocks");
                if (blocksConf != null) {
                    for (Map.Entry<String, Object> entry : blocksConf.valueMap().entrySet()) {
                        // Each value is cast to String, so a non-string value throws
                        // ClassCastException and aborts loading.
                        configs.blocksPerVersion.blocks.put(entry.getKey(), (String) entry.getValue());
                    }
                }
            }
        }

        File staticAssetsFile = new File(configDir, "static_assets.toml");
        if (staticAssetsFile.exists()) {
            try (FileConfig toml = FileConfig.of(staticAssetsFile)) {
                toml.load();
                configs.staticAssets = new HashMap<>();
                for (Map.Entry<String, Object> entry : toml.valueMap().entrySet()) {
                    // Only top-level tables become modules, keyed by table name; enabled defaults
                    // to false when absent.
                    if (entry.getValue() instanceof Config modConf) {
                        Configs.StaticAssetModule module = new Configs.StaticAssetModule();
                        module.enabled = modConf.getOrElse("enabled", false);
                        module.target_packs = modConf.get("target_packs");
                        module.path = modConf.get("path");
                        module.description = modConf.get("description");
                        configs.staticAssets.put(entry.getKey(), module);
                    }
                }
            }
        }

        File respackoptsFile = new File(configDir, "respackopts.toml");
        if (respackoptsFile.exists()) {
            try (FileConfig toml = FileConfig.of(respackoptsFile)) {
                toml.load();
                // Without a respackopts table the field stays unset; when present, enabled
                // defaults to false and version to 12.
                Config rConf = toml.get("respackopts");
                if (rConf != null) {
                    configs.respackopts = new Configs.RespackoptsConfig();
                    configs.respackopts.enabled = rConf.getOrElse("enabled", false);
                    configs.respackopts.version = rConf.getOrElse("version", 12);
                    configs.respackopts.capabilities = rConf.get("capabilities");
                }
            }
        }

        File textureVersionFile = new File(configDir, "texture_version.toml");
        if (textureVersionFile.exists()) {
            try (FileConfig toml = FileConfig.of(textureVersionFile)) {
                toml.load();
                // Both a missing key and a missing file give "3.0", the same default
                // CompilationRequest applies to a blank texture version.
                configs.textureVersion = toml.getOrElse("version", "3.0");
            }
        } else {
            configs.textureVersion = "3.0";
        }

        return configs;
    }

    /**
     * Requires an existing directory and a non-blank version. It loads the current file before
     * setting the key, so other keys in the file are kept, and then saves the trimmed version.
     */
    public static void saveTextureVersion(File configDir, String textureVersion) {
        if (!configDir.isDirectory()) {
            throw new IllegalArgumentException("Configuration directory does not exist: " + configDir);
        }
        if (textureVersion == null || textureVersion.isBlank()) {
            throw new IllegalArgumentException("Texture version is required");
        }
        File textureVersionFile = new File(configDir, "texture_version.toml");
        try (FileConfig toml = FileConfig.of(textureVersionFile)) {
            toml.load();
            toml.set("version", textureVersion.trim());
            toml.save();
        }
    }

    /**
     * Each top-level table becomes a TomlGroup keyed by its name holding its items value;
     * non-table top-level values are ignored.
     */
    private static Map<String, Configs.TomlGroup> loadTomlMap(File tomlFile) {
        Map<String, Configs.TomlGroup> map = new HashMap<>();
        if (!tomlFile.exists()) return map;
        
        try (FileConfig toml = FileConfig.of(tomlFile)) {
            toml.load();
            for (Map.Entry<String, Object> entry : toml.valueMap().entrySet()) {
                if (entry.getValue() instanceof Config valueConfig) {
                    Configs.TomlGroup group = new Configs.TomlGroup();
                    group.items = valueConfig.get("items");
                    map.put(entry.getKey(), group);
                }
            }
        }
        return map;
    }
}
