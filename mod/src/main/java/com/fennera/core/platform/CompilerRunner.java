/*
 * Prepares the compiler workspace under the platform config directory and writes connected-texture
 * resource packs into the game's resourcepacks folder. It first syncs the embedded templates and
 * then loads the TOML configs from that workspace, so the configs always come from the synced
 * copy. If the configs do not list the running Minecraft version, it forces one more template sync
 * and reload, then gives up. Next it asks the saved generation state whether a rebuild is needed.
 * It then excludes texture folders of mods that are not loaded, compiles ZIP packs for that single
 * version, and records the new state.
 */
package com.fennera.core.platform;

import com.fennera.core.compiler.CompilationRequest;
import com.fennera.core.compiler.CompilationService;
import com.fennera.core.compiler.ExportMode;
import com.fennera.core.compiler.OutputNameStyle;
import com.fennera.core.config.ConfigLoader;
import com.fennera.core.logging.AppLogger;
import com.fennera.core.model.Configs;
import com.fennera.core.state.GenerationStateManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompilerRunner {
    public static final String MOD_ID = "fennera";
    public static final AppLogger LOGGER = AppLogger.get(CompilerRunner.class);
    private static final TemplateSynchronizer TEMPLATE_SYNCHRONIZER = new TemplateSynchronizer();
    private static final String DEFAULT_TEXTURE_VERSION = "3.0";

    /**
     * IO and runtime failures anywhere in the run are caught and logged at the end, so the caller
     * never sees them and the packs on disk stay as they were.
     */
    public static void run(PlatformHelper platform) {
        LOGGER.info("Starting Connected Paths Dynamic Compiler...");

        try {
            File baseDir = new File(platform.getConfigDirectory(), "connected-paths-compiler");
            File texturesDir = new File(baseDir, "textures");
            File configTomlDir = new File(baseDir, "config");
            File rawDir = new File(baseDir, "raw_textures");
            String mcVersion = platform.getMinecraftVersion();
            String modVersion = platform.getModVersion();
            TEMPLATE_SYNCHRONIZER.synchronize(platform, baseDir.toPath());

            List<String> loadedMods = platform.getLoadedModIds();
            Configs configs = ConfigLoader.loadConfigs(configTomlDir);
            // A stale workspace from a previous install may lack the current game version, so the
            // embedded templates are copied over it again and the configs are read a second time
            // before deciding.
            if (!supportsMinecraftVersion(configs, mcVersion)) {
                TEMPLATE_SYNCHRONIZER.forceSynchronize(platform, baseDir.toPath(),
                    "installed configuration does not contain Minecraft " + mcVersion);
                configs = ConfigLoader.loadConfigs(configTomlDir);
            }
            // Still unsupported after a forced sync means the bundled templates themselves lack
            // this version; the exception ends up in the catch below.
            if (!supportsMinecraftVersion(configs, mcVersion)) {
                throw new IllegalArgumentException("Minecraft version " + mcVersion
                    + " is not supported by the embedded compiler templates");
            }
            String textureVersion = configs.textureVersion != null ? configs.textureVersion : DEFAULT_TEXTURE_VERSION;
            File resourcePacksDir = new File(platform.getGameDirectory(), "resourcepacks");

            // The state is saved only after compile returns, so a compile that throws leaves the
            // earlier state file unchanged.
            boolean shouldRegenerate = GenerationStateManager.shouldRegenerate(baseDir, resourcePacksDir, modVersion, textureVersion, loadedMods, configs, mcVersion);
            if (!shouldRegenerate) {
                return;
            }

            LOGGER.info("Compiling resource packs...");
            List<String> excludedMods = new ArrayList<>();
            if (texturesDir.exists() && texturesDir.isDirectory()) {
                File[] modDirs = texturesDir.listFiles(File::isDirectory);
                if (modDirs != null) {
                    for (File d : modDirs) {
                        String modId = d.getName();
                        // Any texture subfolder whose name is neither minecraft, optifine nor an
                        // exact, case-sensitive loaded mod ID is excluded; for example, a folder
                        // "create" with that mod absent is added.
                        if (!modId.equals("minecraft") && !modId.equals("optifine") && !loadedMods.contains(modId)) {
                            excludedMods.add(modId);
                        }
                    }
                }
            }
            LOGGER.info("Loaded Mods count: {}. Excluding {} offline mod folders.", loadedMods.size(), excludedMods.size());
            LOGGER.info("Generating Physical Resource Packs in {} for Minecraft {}...",
                    resourcePacksDir.getAbsolutePath(), mcVersion);
            // Only the running Minecraft version is built, as ZIP archives with simple output
            // names.
            CompilationRequest request = new CompilationRequest(
                    baseDir.toPath(),
                    resourcePacksDir.toPath(),
                    excludedMods,
                    List.of(mcVersion),
                    textureVersion,
                    ExportMode.ZIP,
                    false,
                    OutputNameStyle.SIMPLE);
            // The empty progress listener drops per-step compiler messages; only the log lines in
            // this method report progress.
            new CompilationService().compile(request, message -> {
            });

            // The recorded mod list is computed after compiling, from the textures and
            // raw_textures folders and the loaded mods.
            List<String> activeSupportedMods = GenerationStateManager.getActiveSupportedMods(texturesDir, rawDir, loadedMods);
            GenerationStateManager.saveState(baseDir, modVersion, textureVersion, activeSupportedMods);

            LOGGER.info("Resource Packs successfully generated!");

        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to compile Connected Paths Resource Packs", e);
        }
    }

    /**
     * A version counts as supported only when it equals an entry's version string exactly; a
     * missing version table or list yields false.
     */
    private static boolean supportsMinecraftVersion(Configs configs, String minecraftVersion) {
        return configs.gameVersions != null
            && configs.gameVersions.versions != null
            && configs.gameVersions.versions.stream()
            .anyMatch(entry -> minecraftVersion.equals(entry.version));
    }


}
