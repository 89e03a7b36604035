/*
 * Builds resource-pack zip archives from processed texture assets. generatePacks picks, for each
 * pack in packsSplit, the assets that target that pack and support the given game version, then
 * calls generatePackArchive. That method writes entries in a fixed order: pack.mcmeta, pack.png,
 * optional respackopts files, static asset folders, then each asset either as a raw copy or as
 * sliced overlay tiles with a properties file. Every write goes through addBytesToZip with one
 * shared set of entry names, so the first write of a path wins and later duplicates are dropped.
 */
package com.fennera.core.pipeline;

import com.fennera.core.logging.AppLogger;
import com.fennera.core.model.Configs;
import com.fennera.core.slicer.ImageSlicer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Packager {
    private static final AppLogger LOGGER = AppLogger.get(Packager.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Creates the output folder if needed and writes nothing when packsSplit is null. A pack whose
     * filtered asset list is empty gets no zip at all.
     */
    public static void generatePacks(List<Processor.ProcessedAsset> assets, Processor processor, Configs configs, File baseDir, File outputDir, String version, String mcVersion) throws IOException {
        if (!outputDir.exists()) outputDir.mkdirs();
        if (configs.packsSplit == null) return;

        for (var entry : configs.packsSplit.entrySet()) {
            String packName = entry.getKey();
            // pack_format puntuale e fisso: utilizza ESCLUSIVAMENTE quello della versione allineata col texturepack
            List<Processor.ProcessedAsset> packAssets = assets.stream()
                    .filter(a -> a.targetPacks != null && a.targetPacks.contains(packName))
                    .filter(a -> supportsVersion(a, configs, mcVersion))
                    .toList();

            if (packAssets.isEmpty()) continue;

            File zipFile = new File(outputDir, "Connected-" + packName + ".zip");

            // mcVersion is passed as both minimum and maximum, so pack.mcmeta gets a single
            // format; with null slices, each asset is sliced here from its image file.
            generatePackArchive(packName, packAssets, processor, configs, baseDir, zipFile, mcVersion, mcVersion, null);
        }
    }

    /**
     * Writes one archive to zipFile and replaces any existing file. minVersion and maxVersion are
     * looked up in the configured versions to build the pack.mcmeta format range, and maxVersion
     * is also handed to the properties generator. When precomputedSlices is given, it is keyed by
     * absolute normalized image path, and an asset with no entry is skipped silently.
     */
    public static void generatePackArchive(String packName, List<Processor.ProcessedAsset> packAssets,
                                           Processor processor, Configs configs, File baseDir,
                                           File zipFile, String minVersion, String maxVersion,
                                           Map<Path, ImageSlicer.SliceResult> precomputedSlices) throws IOException {

        BigDecimal minPackFormat = getPackFormat(configs, minVersion);
        BigDecimal maxPackFormat = getPackFormat(configs, maxVersion);

        // Tracciamento entry del file zip per evitare entry duplicate
        Set<String> writtenZipEntries = new HashSet<>();

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Aggiungi pack.mcmeta con range di pack_format esplicito
            addBytesToZip(zos, "pack.mcmeta", generateMcMeta(packName, minPackFormat, maxPackFormat), writtenZipEntries);

            // Aggiungi pack.png
            File packPng = new File(baseDir, "packs_imgs/" + packName + ".png");
            if (packPng.exists()) {
                addFileToZip(zos, "pack.png", packPng, writtenZipEntries);
            }

            // Se abilitato, genera e inserisci respackopts.json5 e lang file
            if (configs.respackopts != null && configs.respackopts.enabled) {
                // Both files are built from the same filtered asset list, so each block toggle in
                // respackopts.json5 has a matching lang entry.
                addBytesToZip(zos, "respackopts.json5", generateRespackopts(packAssets, configs.respackopts, packName), writtenZipEntries);
                addBytesToZip(zos, "assets/minecraft/lang/en_us.json", generateLang(packAssets, packName), writtenZipEntries);
            }

            // Cicla gli static assets modulari
            addStaticAssets(zos, writtenZipEntries, configs, baseDir, packName);

            // Ordina gli asset in modo che le emissive siano aggiunte DOPO quelle standard
            List<Processor.ProcessedAsset> sortedAssets = new ArrayList<>(packAssets);
            // false sorts before true, so non-emissive assets come first; List.sort is stable, so
            // the original order is kept within each group.
            sortedAssets.sort((a, b) -> Boolean.compare(a.originalFile.isEmissive, b.originalFile.isEmissive));

            // Aggiungi le 17 tile di ogni texture nella struttura overlay
            Set<String> writtenPropsFolders = new HashSet<>();
            for (var asset : sortedAssets) {
                var original = asset.originalFile;

                // Raw export bypasses slicing entirely: the emissive flag is not consulted, and no
                // properties or .rpo file is written for the asset.
                if (original.metadata.getExportAsRaw() != null && !original.metadata.getExportAsRaw().isEmpty()) {
                    String rawName = original.metadata.getExportAsRaw();
                    String rawPath = String.format("assets/%s/textures/%s/%s.png", asset.modId, rawName, original.baseName);
                    addFileToZip(zos, rawPath, original.imageFile, writtenZipEntries);
                    if (original.mcMetaContent != null) {
                        addBytesToZip(zos, rawPath + ".mcmeta", original.mcMetaContent.getBytes(StandardCharsets.UTF_8), writtenZipEntries);
                    }
                    continue;
                }

                ImageSlicer.SliceResult sliceResult;
                Path absPath = original.imageFile.toPath().toAbsolutePath().normalize();
                if (precomputedSlices != null) {
                    sliceResult = precomputedSlices.get(absPath);
                    if (sliceResult == null) continue;
                } else {
                    try {
                        sliceResult = ImageSlicer.sliceTexture(original.imageFile);
                    } catch (IOException e) {
                        LOGGER.error("Failed to slice {}", original.imageFile.getName(), e);
                        // A slicing failure is logged and drops only that asset; the rest of the
                        // archive is still written.
                        continue;
                    }
                }

                // Convenzione OptiFine: assets/minecraft/optifine/ctm/_overlay/<folder>/<name>
                String blockSubfolder = String.format("assets/minecraft/optifine/ctm/_overlay/%s/", asset.renderFolder);
                // sliceResult.tiles must hold at least 17 entries, indexed 0 to 16. Emissive tiles
                // get an _e suffix so they sit beside the normal tiles in the same folder without
                // colliding, e.g. 3.png and 3_e.png.
                for (int i = 0; i < 17; i++) {
                    String tileName = original.isEmissive ? i + "_e.png" : i + ".png";
                    addBytesToZip(zos, blockSubfolder + tileName, sliceResult.tiles.get(i), writtenZipEntries);
                    if (original.mcMetaContent != null) {
                        addBytesToZip(zos, blockSubfolder + tileName + ".mcmeta", original.mcMetaContent.getBytes(StandardCharsets.UTF_8), writtenZipEntries);
                    }
                }

                // Scrive il file .properties una sola volta per cartella (solo per blocchi non emissivi)
                if (!original.isEmissive) {
                    // Set.add returns false for a folder already seen, so when several assets
                    // share a renderFolder, only the first non-emissive one defines its properties
                    // file.
                    if (writtenPropsFolders.add(blockSubfolder)) {
                        String propertiesText = processor.generatePropertiesText(asset, sliceResult.isTranslucent, maxVersion);
                         addBytesToZip(zos, blockSubfolder + asset.logicalName + ".properties", propertiesText.getBytes(StandardCharsets.UTF_8), writtenZipEntries);
                        
                        if (configs.respackopts != null && configs.respackopts.enabled) {
                            // The .rpo condition names mod.logicalName, which matches the mod and
                            // block toggle written under conf in respackopts.json5.
                            addBytesToZip(zos, blockSubfolder + ".rpo", generateRpoCondition(asset.modId, asset.logicalName), writtenZipEntries);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each enabled static module whose target list matches this pack into the archive root
     * and keeps its folder layout. The map's iteration order decides which module wins when two of
     * them supply the same path.
     */
    private static void addStaticAssets(ZipOutputStream zip, Set<String> writtenEntries, Configs configs, File baseDir, String packName) throws IOException {
        if (configs.staticAssets == null) return;

        for (var staticEntry : configs.staticAssets.entrySet()) {
            Configs.StaticAssetModule module = staticEntry.getValue();
            
            // Verifica se il modulo statico deve essere applicato a questo pack in output
            boolean applies = module.target_packs != null && (module.target_packs.contains("*") || module.target_packs.contains(packName));
            if (!module.enabled || !applies) {
                continue;
            }

            String sourceDirPath = (module.path != null && !module.path.isBlank()) ? module.path : staticEntry.getKey();
            File sourceDir = new File(baseDir, sourceDirPath);
            // A folder not found directly under baseDir is retried under static_assets/; a module
            // found in neither place is skipped.
            if (!sourceDir.isDirectory()) {
                sourceDir = new File(baseDir, "static_assets/" + sourceDirPath);
            }
            
            if (!sourceDir.isDirectory()) continue;

            // Mappa i file ricorsivamente all'interno del path virtuale
            Path sourcePath = sourceDir.toPath();
            try (Stream<Path> stream = Files.walk(sourcePath)) {
                List<Path> files = stream.filter(Files::isRegularFile).toList();
                for (Path file : files) {
                    // Cerca il path relativo rispetto all'alias (es. "alt_water/assets/minecraft/blocks/.../water_he.png")
                    String relativePath = sourcePath.relativize(file).toString().replace('\\', '/');
                    // Backslashes become forward slashes so entry names use zip separators on any
                    // platform; e.g. <source>/assets/minecraft/x.png becomes the entry
                    // assets/minecraft/x.png.
                    addFileToZip(zip, relativePath, file.toFile(), writtenEntries);
                }
            }
        }
    }

    /**
     * An asset qualifies when min <= version <= max by list position, and a missing bound is taken
     * from the first or last configured version. E.g. with versions [1.12, 1.16, 1.20] and an
     * asset with min 1.16 and no max, version 1.12 gives 1 <= 0, which is false, so the asset is
     * excluded, while 1.20 passes both checks.
     */
    public static boolean supportsVersion(Processor.ProcessedAsset asset, Configs configs, String version) {
        if (configs.gameVersions == null) return true;
        
        String minV = asset.originalFile.metadata.getMinGameVersion();
        String maxV = asset.originalFile.metadata.getMaxGameVersion();

        if (minV == null || minV.isEmpty()) minV = configs.gameVersions.getMinVersion();
        if (maxV == null || maxV.isEmpty()) maxV = configs.gameVersions.getMaxVersion();

        return configs.gameVersions.isVersionAtMost(minV, version)
            && configs.gameVersions.isVersionAtMost(version, maxV);
    }

    /**
     * Linear search for an exact match on the version string; version must not be null because
     * equals is called on it. Missing gameVersions, a missing versions list or no match all yield
     * 34.
     */
    private static BigDecimal getPackFormat(Configs configs, String version) {
        if (configs.gameVersions != null && configs.gameVersions.versions != null) {
            for (var entry : configs.gameVersions.versions) {
                if (version.equals(entry.version)) return entry.pack_format;
            }
        }
        return BigDecimal.valueOf(34); // Fallback
    }

    public static byte[] generateMcMeta(String packName, BigDecimal packFormat) {
        return generateMcMeta(packName, packFormat, packFormat);
    }

    public static byte[] generateMcMeta(String packName, BigDecimal minPackFormat, BigDecimal maxPackFormat) {
        JsonObject root = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("description", getPackDescription(packName));

        // Only maxPackFormat selects the layout, and the minimum is raised to that layout's
        // threshold. E.g. min 34 and max 70 give min_format 69 and max_format 70; min 15 and max
        // 22 give pack_format 22 with supported_formats [18, 22]; max 15 gives pack_format 15
        // alone and ignores the minimum.
        if (maxPackFormat.compareTo(BigDecimal.valueOf(69)) >= 0) {
            // Formato moderno: usa min_format e max_format
            BigDecimal clampedMin = minPackFormat.max(BigDecimal.valueOf(69));
            pack.addProperty("min_format", clampedMin);
            pack.addProperty("max_format", maxPackFormat);
        } else if (maxPackFormat.compareTo(BigDecimal.valueOf(18)) >= 0) {
            // Formato intermedio: usa pack_format e supported_formats
            BigDecimal clampedMin = minPackFormat.max(BigDecimal.valueOf(18));
            pack.addProperty("pack_format", maxPackFormat);
            JsonArray suppFormats = new JsonArray();
            suppFormats.add(clampedMin);
            suppFormats.add(maxPackFormat);
            pack.add("supported_formats", suppFormats);
        } else {
            // Formato vecchio: usa esclusivamente pack_format
            pack.addProperty("pack_format", maxPackFormat);
        }

        root.add("pack", pack);
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    private static String getPackDescription(String packName) {
        // Three fixed pack names get a custom description; any other name becomes "Connected
        // <name> Pack".
        return switch (packName) {
            case "Paths", "Rocks", "Bricks" -> "§7by §2Tilewright";
            default -> "Connected " + packName + " Pack";
        };
    }

    /**
     * Prefixes "Connected " unless the name already starts with it (ignoring case), splits on runs
     * of non-alphanumerics and capitalizes each part. E.g. "stone-bricks" gives
     * "ConnectedStoneBricks" and "connected_paths" gives "ConnectedPaths"; the empty part from a
     * leading separator is skipped.
     */
    public static String toCamelCaseID(String packName) {
        String s = packName;
        if (!s.toLowerCase().startsWith("connected")) {
            s = "Connected " + s;
        }
        String[] parts = s.split("[^a-zA-Z0-9]+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                sb.append(Character.toUpperCase(p.charAt(0)))
                  .append(p.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Splits on underscores, hyphens and whitespace, then joins the capitalized words with single
     * spaces; e.g. "oak_log" gives "Oak Log" and "STONE-bricks" gives "Stone Bricks".
     */
    public static String toTitleCase(String s) {
        if (s == null || s.isEmpty()) return "";
        String[] parts = s.split("[_\\-\\s]+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(p.charAt(0)))
                  .append(p.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * conf may be null, in which case version defaults to 12 and capabilities to DirFilter. The id
     * comes from toCamelCaseID, the same id generateLang uses in its keys.
     */
    public static byte[] generateRespackopts(List<Processor.ProcessedAsset> assets, Configs.RespackoptsConfig conf, String packName) {
        JsonObject root = new JsonObject();
        root.addProperty("id", toCamelCaseID(packName));
        
        int version = (conf != null && conf.version > 0) ? conf.version : 12;
        root.addProperty("version", version);

        JsonArray caps = new JsonArray();
        if (conf != null && conf.capabilities != null && !conf.capabilities.isEmpty()) {
            for (String c : conf.capabilities) {
                caps.add(c);
            }
        } else {
            caps.add("DirFilter");
        }
        root.add("capabilities", caps);

        JsonObject confObj = new JsonObject();
        // Emissive assets are left out, and a null or empty modId is grouped under minecraft; e.g.
        // oak_log and birch_log with no modId give conf {"minecraft": {"oak_log": true,
        // "birch_log": true}}.
        for (Processor.ProcessedAsset asset : assets) {
            if (asset.originalFile.isEmissive) continue;
            String mod = asset.modId != null && !asset.modId.isEmpty() ? asset.modId : "minecraft";
            String blockName = asset.logicalName;
            
            JsonObject modObj;
            if (confObj.has(mod)) {
                modObj = confObj.getAsJsonObject(mod);
            } else {
                modObj = new JsonObject();
                confObj.add(mod, modObj);
            }
            modObj.addProperty(blockName, true);
        }
        root.add("conf", confObj);

        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * E.g. a null modId with logicalName oak_log gives {"condition": "minecraft.oak_log"}.
     */
    public static byte[] generateRpoCondition(String modId, String logicalName) {
        String mod = (modId == null || modId.isEmpty()) ? "minecraft" : modId;
        JsonObject root = new JsonObject();
        root.addProperty("condition", mod + "." + logicalName);
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a key-sorted lang map with one title per pack, per mod and per block. E.g. pack
     * "Paths" with an asset of empty modId and logicalName dirt_path yields rpo.ConnectedPaths =
     * "Connected Paths Pack", rpo.ConnectedPaths.minecraft = "Minecraft" and
     * rpo.ConnectedPaths.minecraft.dirt_path = "Dirt Path".
     */
    public static byte[] generateLang(List<Processor.ProcessedAsset> assets, String packName) {
        String packID = toCamelCaseID(packName);
        Map<String, String> langMap = new TreeMap<>();

        langMap.put("rpo." + packID, "Connected " + toTitleCase(packName) + " Pack");

        Set<String> modSet = new HashSet<>();
        for (Processor.ProcessedAsset asset : assets) {
            if (asset.originalFile.isEmissive) continue;
            String mod = asset.modId != null && !asset.modId.isEmpty() ? asset.modId : "minecraft";
            String blockName = asset.logicalName;

            if (modSet.add(mod)) {
                langMap.put(String.format("rpo.%s.%s", packID, mod), toTitleCase(mod));
            }

            langMap.put(String.format("rpo.%s.%s.%s", packID, mod, blockName), toTitleCase(blockName));
        }

        JsonObject root = new JsonObject();
        for (var entry : langMap.entrySet()) {
            root.addProperty(entry.getKey(), entry.getValue());
        }
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * When a set is given, a path already written is skipped silently, so the first writer of a
     * path wins; ZipOutputStream itself would reject a duplicate entry name with a ZipException. A
     * null set turns the check off.
     */
    private static void addBytesToZip(ZipOutputStream zos, String path, byte[] data, Set<String> writtenEntries) throws IOException {
        if (writtenEntries != null && !writtenEntries.add(path)) {
            return; // Salta l'aggiunta di entry duplicate
        }
        ZipEntry entry = new ZipEntry(path);
        zos.putNextEntry(entry);
        zos.write(data);
        zos.closeEntry();
    }

    private static void addFileToZip(ZipOutputStream zos, String path, File file, Set<String> writtenEntries) throws IOException {
        // The whole file is read into memory before the duplicate check, so a file that is then
        // skipped is still read.
        addBytesToZip(zos, path, Files.readAllBytes(file.toPath()), writtenEntries);
    }
}
