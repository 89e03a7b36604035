/*
 * Starts the texture compiler when the Fabric client initializes, handing it a PlatformHelper that
 * answers its questions about the game through FabricLoader. Each helper method queries the loader
 * afresh for the game and config directories, the IDs of all loaded mods, the Minecraft and mod
 * versions, or paths inside this mod's own container.
 */
package com.fennera.fabric;

import com.fennera.core.logging.AppLogger;
import com.fennera.core.platform.CompilerRunner;
import com.fennera.core.platform.PlatformHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public class FenneRaFabric implements ClientModInitializer {
    private static final AppLogger LOGGER = AppLogger.get(FenneRaFabric.class);
    @Override
    public void onInitializeClient() {
        CompilerRunner.run(new FabricPlatformHelper());
    }

    private static class FabricPlatformHelper implements PlatformHelper {
        @Override
        public File getGameDirectory() {
            return FabricLoader.getInstance().getGameDir().toFile();
        }

        @Override
        public File getConfigDirectory() {
            return FabricLoader.getInstance().getConfigDir().toFile();
        }

        @Override
        public List<String> getLoadedModIds() {
            // Returns the IDs as the loader reports them; GenerationStateManager lowercases them
            // before matching them against texture directory names.
            return FabricLoader.getInstance().getAllMods().stream()
                    .map(mod -> mod.getMetadata().getId())
                    .collect(Collectors.toList());
        }

        @Override
        public String getMinecraftVersion() {
            // When no container is registered under the id minecraft, a warning is logged and the
            // fixed string 1.21.1 is returned, so callers always get a version string.
            return FabricLoader.getInstance().getModContainer("minecraft")
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                    .orElseGet(() -> {
                        LOGGER.warning("Failed to get Minecraft version via FabricLoader, falling back to 1.21.1");
                        return "1.21.1";
                    });
        }

        @Override
        public String getModVersion() {
            // The same fallback pattern as the Minecraft version applies here: a missing container
            // under CompilerRunner.MOD_ID yields 1.0.0 after a warning.
            return FabricLoader.getInstance().getModContainer(CompilerRunner.MOD_ID)
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                    .orElseGet(() -> {
                        LOGGER.warning("Failed to get Mod version via FabricLoader, falling back to 1.0.0");
                        return "1.0.0";
                    });
        }

        @Override
        public Optional<Path> getTemplateResourcePath(String relativePath) {
            // An empty result comes either from a missing mod container or from findPath not
            // locating the relative path; both cases log the same warning and return the empty
            // Optional, so callers must handle absence themselves.
            Optional<Path> path = FabricLoader.getInstance().getModContainer(CompilerRunner.MOD_ID)
                    .flatMap(mod -> mod.findPath(relativePath));
            if (path.isEmpty()) {
                LOGGER.warning("Failed resolving template resource path via FabricLoader for path: {}", relativePath);
            }
            return path;
        }
    }
}
