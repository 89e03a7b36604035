/*
 * Copies the embedded template tree into the compiler workspace whenever that workspace is missing
 * or incomplete, the mod version differs from the saved generation state, or the embedded texture
 * version file differs from the installed one. forceSynchronize skips these checks and always
 * copies. Each copy overwrites matching files but never deletes files that exist only in the
 * workspace. Both entry points throw IOException when the templates resource cannot be found.
 */
package com.fennera.core.platform;

import com.fennera.core.logging.AppLogger;
import com.fennera.core.state.GenerationState;
import com.fennera.core.state.GenerationStateManager;
import com.fennera.core.util.VersionComparator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.stream.Stream;

final class TemplateSynchronizer {
    private static final AppLogger LOGGER = AppLogger.get(TemplateSynchronizer.class);
    private static final String TEXTURE_VERSION_PATH = "config/texture_version.toml";

    /**
     * A workspace with no textures or config folder, or with an empty textures folder, is treated
     * as missing and is rebuilt from the templates.
     */
    void synchronize(PlatformHelper platform, Path baseDirectory) throws IOException {
        boolean missingWorkspace = !Files.isDirectory(baseDirectory)
                || !Files.isDirectory(baseDirectory.resolve("textures"))
                || !Files.isDirectory(baseDirectory.resolve("config"))
                || isDirectoryEmpty(baseDirectory.resolve("textures"));

        boolean modVersionChanged = hasModVersionChanged(baseDirectory, platform.getModVersion());
        boolean textureVersionChanged = hasTextureVersionChanged(platform, baseDirectory);

        // A missing workspace alone logs no reason here; only the success message from
        // synchronizeAll appears.
        if (missingWorkspace || modVersionChanged || textureVersionChanged) {
            if (modVersionChanged) {
                LOGGER.info("Mod version changed. Synchronizing embedded compiler templates before generation...");
            } else if (textureVersionChanged) {
                LOGGER.info("Texture template version changed. Synchronizing embedded compiler templates...");
            }
            synchronizeAll(platform, baseDirectory);
        }
    }

    void forceSynchronize(PlatformHelper platform, Path baseDirectory, String reason) throws IOException {
        LOGGER.warning("Forcing embedded compiler template synchronization: {}", reason);
        synchronizeAll(platform, baseDirectory);
    }

    /**
     * With no saved state, as on first launch, this returns false, and the missing-workspace check
     * decides instead.
     */
    private static boolean hasModVersionChanged(Path baseDirectory, String currentModVersion) {
        GenerationState state = GenerationStateManager.loadState(baseDirectory.toFile());
        return state != null && VersionComparator.compare(currentModVersion, state.getModVersion()) != 0;
    }

    /**
     * Absent embedded file means nothing to compare, so false; absent installed file means true.
     * Both files are trimmed before comparing, so leading or trailing whitespace alone never
     * triggers a sync. A read error returns true.
     */
    private static boolean hasTextureVersionChanged(PlatformHelper platform, Path baseDirectory) {
        Optional<Path> embeddedPath = platform.getTemplateResourcePath("templates/" + TEXTURE_VERSION_PATH);
        if (embeddedPath.isEmpty()) {
            return false;
        }

        Path installedPath = baseDirectory.resolve(TEXTURE_VERSION_PATH);
        if (!Files.isRegularFile(installedPath)) {
            return true;
        }

        try {
            String embedded = Files.readString(embeddedPath.get(), StandardCharsets.UTF_8).trim();
            String installed = Files.readString(installedPath, StandardCharsets.UTF_8).trim();
            return !embedded.equals(installed);
        } catch (IOException error) {
            LOGGER.warning("Failed to compare the installed texture template version. Templates will be synchronized.", error);
            return true;
        }
    }

    /**
     * Files.walk also yields the root itself; its relative path is empty, so it resolves to
     * baseDirectory and is simply created.
     */
    private static void synchronizeAll(PlatformHelper platform, Path baseDirectory) throws IOException {
        Path sourceRoot = platform.getTemplateResourcePath("templates")
                .orElseThrow(() -> new IOException("Embedded compiler templates are unavailable"));
        Files.createDirectories(baseDirectory);
        try (Stream<Path> paths = Files.walk(sourceRoot)) {
            for (Path source : paths.toList()) {
                Path relative = sourceRoot.relativize(source);
                // Resolving the string form lets a path from another file-system provider, such as
                // one inside a jar, join the default-file-system workspace; normalizing before the
                // startsWith check makes an entry like "../x" fail it.
                Path destination = baseDirectory.resolve(relative.toString()).normalize();
                if (!destination.startsWith(baseDirectory)) {
                    throw new IOException("Unsafe embedded template path: " + relative);
                }
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        LOGGER.info("Embedded compiler templates synchronized successfully.");
    }

    /**
     * A path that is not a directory counts as empty, so synchronize also treats it as missing.
     */
    private static boolean isDirectoryEmpty(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return true;
        }
        try (Stream<Path> children = Files.list(directory)) {
            return children.findAny().isEmpty();
        }
    }
}
