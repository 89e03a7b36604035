/*
 * Platform-specific hooks the compiler uses: game and config directories, loaded mod IDs,
 * Minecraft and mod versions, and paths to bundled template resources.
 */
package com.fennera.core.platform;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface PlatformHelper {
    File getGameDirectory();

    File getConfigDirectory();

    List<String> getLoadedModIds();

    String getMinecraftVersion();

    String getModVersion();

    Optional<Path> getTemplateResourcePath(String resourcePath);
}
