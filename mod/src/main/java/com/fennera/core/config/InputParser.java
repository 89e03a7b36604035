/*
 * Walks a texture directory tree and builds one ProcessedFile for each PNG found, paired with
 * optional sibling metadata. The mod id comes from the first path segment under the root. Each PNG
 * may have a same-named .mcmeta file, read as text, and a JSON file parsed into TextureMetadata.
 * When the JSON is absent or unreadable, empty metadata with a derived block id is used. Read and
 * parse errors are logged rather than thrown, so the returned list can be partial, and a result's
 * metadata is never null.
 */
package com.fennera.core.config;

import com.fennera.core.logging.AppLogger;
import com.fennera.core.model.TextureMetadata;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class InputParser {
    private static final AppLogger LOGGER = AppLogger.get(InputParser.class);
    private static final Gson GSON = new Gson();

    /**
     * One instance per PNG; baseName is the file name without its extension, including any "@"
     * suffix or "_e".
     */
    public static class ProcessedFile {
        public File imageFile;
        public TextureMetadata metadata;
        public String modId;
        public String baseName;
        public boolean isEmissive;
        public String mcMetaContent;
    }

    public static List<ProcessedFile> parseDirectory(File dir, List<String> excludedMods) {
        List<ProcessedFile> results = new ArrayList<>();
        // A missing path or a plain file yields an empty list instead of an error.
        if (!dir.exists() || !dir.isDirectory()) return results;

        Path rootPath = dir.toPath();
        try (Stream<Path> stream = Files.walk(rootPath)) {
            // The extension check lowercases the name, so files ending in ".PNG" are included too.
            stream.filter(p -> Files.isRegularFile(p))
                  .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".png"))
                  .forEach(pngPath -> {
                      Path rel = rootPath.relativize(pngPath);
                      // A PNG directly under the root gets "minecraft"; "create/blocks/glass.png"
                      // gets "create".
                      String modId = "minecraft";
                      if (rel.getNameCount() > 1) {
                          modId = rel.getName(0).toString();
                      }
                      // Returning from the lambda skips only this file; the walk continues.
                      if (isModExcluded(excludedMods, modId)) return;

                      File pngFile = pngPath.toFile();
                      String fileName = pngFile.getName();
                      // The name is known to end in ".png", so the last dot always exists:
                      // "glass.png" gives "glass".
                      String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
                      // The emissive flag checks the full base name, so "glass@2_e" is emissive
                      // while "glass_e@2" is not.
                      boolean isEmissive = baseName.endsWith("_e");

                      // The .mcmeta name appends to the full file name, e.g. "glass.png.mcmeta"; a
                      // read failure leaves the content null.
                      File mcmetaFile = new File(pngFile.getParentFile(), fileName + ".mcmeta");
                      String mcmetaContent = null;
                      if (mcmetaFile.exists()) {
                          try {
                              mcmetaContent = new String(Files.readAllBytes(mcmetaFile.toPath()));
                          } catch (IOException readError) {
                              LOGGER.warning("Failed to read .mcmeta file: {}", mcmetaFile.getAbsolutePath(), readError);
                          }
                      }

                      // The JSON name drops everything from the first "@" and then one trailing
                      // "_e": "glass_e@2" becomes "glass_e", then "glass".
                      String jsonBaseName = baseName;
                      if (baseName.contains("@")) {
                          jsonBaseName = baseName.substring(0, baseName.indexOf('@'));
                      }
                      if (jsonBaseName.endsWith("_e")) {
                          jsonBaseName = jsonBaseName.substring(0, jsonBaseName.length() - 2);
                      }

                      File rawJsonFile = new File(pngFile.getParentFile(), baseName + ".json");
                      File jsonFile = new File(pngFile.getParentFile(), jsonBaseName + ".json");

                      File targetJson = null;
                      // A JSON matching the full base name wins over the stripped one, so for
                      // "glass_e" the file glass_e.json is tried before glass.json.
                      if (rawJsonFile.exists()) {
                          targetJson = rawJsonFile;
                      } else if (jsonFile.exists()) {
                          targetJson = jsonFile;
                      }

                      TextureMetadata metadata = null;
                      if (targetJson != null) {
                          try (FileReader reader = new FileReader(targetJson)) {
                              metadata = GSON.fromJson(reader, TextureMetadata.class);
                          } catch (Exception parseError) {
                              LOGGER.error("Error parsing {}: {}", targetJson.getAbsolutePath(), parseError.getMessage(), parseError);
                          }
                      }

                      if (metadata == null) {
                          // Covers no JSON file, a failed parse, and an empty file, for which Gson
                          // returns null.
                          metadata = new TextureMetadata();
                      }

                      if (metadata.getBlockID() == null || metadata.getBlockID().isEmpty()) {
                          metadata.setBlockID(modId + ":" + jsonBaseName);
                      }

                      ProcessedFile pf = new ProcessedFile();
                      pf.imageFile = pngFile;
                      pf.metadata = metadata;
                      pf.modId = modId;
                      pf.baseName = baseName;
                      pf.isEmissive = isEmissive;
                      pf.mcMetaContent = mcmetaContent;
                      results.add(pf);
                  });
        } catch (IOException | UncheckedIOException e) {
            LOGGER.error("Error walking directory {}: {}", dir.getAbsolutePath(), e.getMessage(), e);
        }
        return results;
    }

    /**
     * Mod ids are compared without regard to case; a null or empty exclusion list excludes
     * nothing.
     */
    private static boolean isModExcluded(List<String> excludedMods, String modId) {
        if (excludedMods == null || excludedMods.isEmpty()) return false;
        for (String ex : excludedMods) {
            if (ex.equalsIgnoreCase(modId)) return true;
        }
        return false;
    }
}
