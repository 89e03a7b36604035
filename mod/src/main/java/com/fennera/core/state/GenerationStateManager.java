package com.fennera.core.state;

import com.fennera.core.logging.AppLogger;
import com.fennera.core.model.Configs;
import com.fennera.core.util.VersionComparator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GenerationStateManager {
    public static final String STATE_FILE_NAME = "generation_state.json";
    private static final AppLogger LOGGER = AppLogger.get(GenerationStateManager.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns a complete list of potential supported mod IDs by scanning the texture and raw directories.
     * Every subdirectory counts as a mod ID, except those named minecraft or optifine.
     * @param texturesDir Path to textures directory.
     * @param rawDir Path to raw_textures directory.
     * @return A sorted list of unique potential supported mod IDs.
     */
    public static List<String> getSupportedModIds(File texturesDir, File rawDir) {
        Set<String> mods = new HashSet<>();
        scanForModDirs(texturesDir, mods);
        // A missing raw directory adds nothing; a missing textures directory is handled in
        // scanForModDirs.
        if (rawDir != null && rawDir.exists()) {
            scanForModDirs(rawDir, mods);
        }
        List<String> sorted = new ArrayList<>(mods);
        Collections.sort(sorted);
        return sorted;
    }

    private static void scanForModDirs(File dir, Set<String> mods) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        // Null when the directory cannot be listed, for example on an I/O error.
        File[] subDirs = dir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File d : subDirs) {
                // Names are lowercased, so "Foo" and "foo" folders count as one mod ID.
                String name = d.getName().toLowerCase();
                if (!name.equals("minecraft") && !name.equals("optifine")) {
                    mods.add(name);
                }
            }
        }
    }

    /**
     * Returns the active supported mod IDs currently installed in the game environment.
     * A mod is considered active if it has a matching subdirectory in the texture directories AND is installed in the game.
     * @param texturesDir Path to textures directory.
     * @param rawDir Path to raw_textures directory.
     * @param loadedMods List of active mod IDs installed in the current environment.
     * @return A sorted list of active supported mod IDs currently loaded.
     */
    public static List<String> getActiveSupportedMods(File texturesDir, File rawDir, List<String> loadedMods) {
        List<String> supportedModIds = getSupportedModIds(texturesDir, rawDir);
        // No loaded mods means no active mods, whatever directories exist.
        if (loadedMods == null || loadedMods.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> loadedSet = new HashSet<>();
        for (String m : loadedMods) {
            // Lowercased to match directory names, which scanForModDirs also lowercases; null
            // entries are dropped.
            if (m != null) loadedSet.add(m.toLowerCase());
        }
        List<String> active = new ArrayList<>();
        for (String modId : supportedModIds) {
            if (loadedSet.contains(modId)) {
                active.add(modId);
            }
        }
        Collections.sort(active);
        return active;
    }

    /**
     * Returns true if the textures need to be generated again: the state file is missing or unreadable,
     * a generated pack zip is missing, or the mod version, texture version or active supported mods have changed.
     * @param baseDir Directory holding the state file and the texture directories.
     * @param outputDir Directory where the generated zips are stored.
     * @param currentModVersion Current mod version.
     * @param currentTextureVersion Current texture version.
     * @param loadedMods List of currently active mod IDs.
     * @param configs Settings instance containing pack settings.
     * @param mcVersion Minecraft version.
     * @return True if regeneration should be triggered.
     */
    public static boolean shouldRegenerate(File baseDir, File outputDir, String currentModVersion, String currentTextureVersion, List<String> loadedMods, Configs configs, String mcVersion) {
        File stateFile = new File(baseDir, STATE_FILE_NAME);

        // 1. Check if state file exists
        if (!stateFile.exists()) {
            LOGGER.info("No previous generation state found (initial generation). Triggering texture generation...");
            return true;
        }

        // 2. Check if all generated output zips exist in the output directory
        if (outputDir != null && configs != null && configs.packsSplit != null && !configs.packsSplit.isEmpty()) {
            for (String packName : configs.packsSplit.keySet()) {
                String zipName = String.format("Connected-%s.zip", packName);
                File zipFile = new File(outputDir, zipName);
                if (!zipFile.exists()) {
                    LOGGER.info("Generated resource pack missing ('{}'). Triggering texture generation...", zipName);
                    return true;
                }
            }
        }

        // 3. Load state
        GenerationState state = loadState(baseDir);
        // Also covers an empty file, for which Gson returns null.
        if (state == null) {
            LOGGER.info("Generation state file is missing or corrupt. Triggering texture generation...");
            return true;
        }

        // 4. Compare Mod Version
        if (VersionComparator.compare(currentModVersion, state.getModVersion()) != 0) {
            LOGGER.info("New mod version detected (recorded: {}, current: {}). Triggering texture generation...",
                    state.getModVersion(), currentModVersion);
            return true;
        }

        // 5. Compare Texture Version
        if (VersionComparator.compare(currentTextureVersion, state.getTextureVersion()) != 0) {
            LOGGER.info("New texture version detected (recorded: {}, current: {}). Triggering texture generation...",
                    state.getTextureVersion(), currentTextureVersion);
            return true;
        }

        // 6. Compare Supported Mods
        File texturesDir = new File(baseDir, "textures");
        File rawDir = new File(baseDir, "raw_textures");
        List<String> currentActiveMods = getActiveSupportedMods(texturesDir, rawDir, loadedMods);

        // Both sides are sorted, lowercased lists, so any added or removed mod counts as a change
        // and order alone never does.
        if (!currentActiveMods.equals(state.getSupportedMods())) {
            LOGGER.info("Change in active supported mods detected (recorded: {}, current: {}). Triggering texture generation...",
                    state.getSupportedMods(), currentActiveMods);
            return true;
        }

        LOGGER.info("Generation skipped: All output zips exist and generation state is up-to-date (Mod v{}, Texture v{}, Active Mods: {}).",
                state.getModVersion(), state.getTextureVersion(), currentActiveMods);
        return false;
    }

    /**
     * Returns null on a missing, unreadable or malformed file, never throwing, so callers treat
     * every failure as "regenerate".
     */
    public static GenerationState loadState(File baseDir) {
        File stateFile = new File(baseDir, STATE_FILE_NAME);
        if (!stateFile.exists()) return null;
        try (FileReader reader = new FileReader(stateFile)) {
            return GSON.fromJson(reader, GenerationState.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the state the next shouldRegenerate compares against. activeSupportedMods should be
     * the sorted list from getActiveSupportedMods, or the equality check will report a change.
     */
    public static void saveState(File baseDir, String currentModVersion, String currentTextureVersion, List<String> activeSupportedMods) {
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        GenerationState state = new GenerationState();
        state.setModVersion(currentModVersion);
        // A null texture version is stored as "3.0", so the next comparison sees "3.0" rather than
        // null.
        state.setTextureVersion(currentTextureVersion != null ? currentTextureVersion : "3.0");
        state.setSupportedMods(activeSupportedMods != null ? activeSupportedMods : Collections.emptyList());
        state.setLastGeneratedAt(System.currentTimeMillis());

        File stateFile = new File(baseDir, STATE_FILE_NAME);
        // A failed write is only logged; the missing or stale file then triggers regeneration on
        // the next start.
        try (FileWriter writer = new FileWriter(stateFile)) {
            GSON.toJson(state, writer);
        } catch (IOException e) {
            LOGGER.error("Failed to save generation state", e);
        }
    }
}
