/*
 * Forge entry point that hands CompilerRunner a Forge-backed PlatformHelper when Forge constructs
 * the mod. The helper answers directory, mod-list and version queries from FMLPaths and ModList,
 * and falls back to fixed version strings when Forge cannot supply them. Template resources are
 * looked up first through reflective lookup methods on the mod's own file, then through the class
 * loader. Resource URLs are turned into Paths from either a jar filesystem or the default
 * filesystem.
 */
package com.fennera.forge;

import com.fennera.core.platform.CompilerRunner;
import com.fennera.core.platform.PlatformHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

@Mod(CompilerRunner.MOD_ID)
public class FenneRaForge {
    public FenneRaForge() {
        // Forge calls this constructor while loading mods, so the run starts then, with
        // CompilerRunner querying the helper for paths and versions.
        CompilerRunner.run(new ForgePlatformHelper());
    }

    private static class ForgePlatformHelper implements PlatformHelper {
        @Override
        public File getGameDirectory() {
            return FMLPaths.GAMEDIR.get().toFile();
        }

        @Override
        public File getConfigDirectory() {
            return FMLPaths.CONFIGDIR.get().toFile();
        }

        @Override
        public List<String> getLoadedModIds() {
            return ModList.get().getMods().stream()
                    .map(IModInfo::getModId)
                    .collect(Collectors.toList());
        }

        @Override
        public String getMinecraftVersion() {
            // Forge lists Minecraft itself as a mod with the id "minecraft", so its version is
            // read the same way as any other mod's.
            Optional<? extends ModContainer> mcContainer = ModList.get().getModContainerById("minecraft");
            if (mcContainer.isPresent()) {
                return mcContainer.get().getModInfo().getVersion().toString();
            }
            try {
                // FMLLoader.versionInfo() and its mcVersion() are looked up by reflection, so the
                // class still links when they are absent. A null versionInfo result skips the try
                // block and reaches the default at the end.
                Method m = FMLLoader.class.getMethod("versionInfo");
                Object vInfo = m.invoke(null);
                if (vInfo != null) {
                    Method mcVerMethod = vInfo.getClass().getMethod("mcVersion");
                    return (String) mcVerMethod.invoke(vInfo);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Any reflective or runtime failure gives the same "1.20.1" default as the null
                // case below.
                CompilerRunner.LOGGER.warning("Failed to get Minecraft version via Forge reflection, falling back to 1.20.1", e);
                return "1.20.1";
            }
            CompilerRunner.LOGGER.warning("Failed to get Minecraft version via Forge, falling back to 1.20.1");
            return "1.20.1";
        }

        @Override
        public String getModVersion() {
            Optional<? extends ModContainer> modContainer = ModList.get().getModContainerById(CompilerRunner.MOD_ID);
            if (modContainer.isPresent()) {
                return modContainer.get().getModInfo().getVersion().toString();
            }
            CompilerRunner.LOGGER.warning("Failed to get Mod version via Forge ModList, falling back to 1.0.0");
            return "1.0.0";
        }

        @Override
        public Optional<Path> getTemplateResourcePath(String relativePath) {
            var modContainer = ModList.get().getModContainerById(CompilerRunner.MOD_ID);
            if (modContainer.isPresent()) {
                try {
                    // The owning file is held as Object, and its lookup methods are found by
                    // reflection at runtime.
                    Object modFile = modContainer.get().getModInfo().getOwningFile().getFile();
                    
                    // The mod file lookup method differs between Forge versions; try each known signature.
                    try {
                        Method m = modFile.getClass().getMethod("findResource", String.class);
                        Path p = (Path) m.invoke(modFile, relativePath);
                        // A null or nonexistent path does not return; it moves on to the next
                        // signature.
                        if (p != null && Files.exists(p)) return Optional.of(p);
                    } catch (NoSuchMethodException ignored) {}

                    try {
                        Method m = modFile.getClass().getMethod("findResource", String[].class);
                        // The String[] is wrapped in an Object[] so that invoke passes it as the
                        // single varargs argument instead of spreading its elements as separate
                        // arguments.
                        Path p = (Path) m.invoke(modFile, new Object[]{new String[]{relativePath}});
                        if (p != null && Files.exists(p)) return Optional.of(p);
                    } catch (NoSuchMethodException ignored) {}

                    try {
                        Method m = modFile.getClass().getMethod("findPath", String.class);
                        Path p = (Path) m.invoke(modFile, relativePath);
                        if (p != null && Files.exists(p)) return Optional.of(p);
                    } catch (NoSuchMethodException ignored) {}
                } catch (ReflectiveOperationException | RuntimeException t) {
                    // An exception thrown inside a lookup skips any signatures not yet tried, and
                    // the class-loader lookup below still runs.
                    CompilerRunner.LOGGER.warning("Failed resolving resource path via Forge IModFile reflection for path: {}", relativePath, t);
                }
            } else {
                CompilerRunner.LOGGER.warning("Failed to get Mod container via Forge ModList for resource path lookup: {}", relativePath);
            }

            // Reached whenever no signature produced an existing path, including when the mod
            // container is missing.
            return findResourceFromClassLoader(relativePath);
        }

        private Optional<Path> findResourceFromClassLoader(String relativePath) {
            try {
                ClassLoader cl = FenneRaForge.class.getClassLoader();
                URL url = cl.getResource(relativePath);
                if (url != null) {
                    Path p = getPathFromUri(url.toURI());
                    return Optional.ofNullable(p);
                }
                // A directory may not resolve directly; locate a known file inside it and walk back up.
                if (!relativePath.contains(".")) {
                    url = cl.getResource(relativePath + "/config/texture_version.toml");
                    if (url != null) {
                        Path p = getPathFromUri(url.toURI());
                        if (p != null && p.getParent() != null && p.getParent().getParent() != null) {
                            return Optional.of(p.getParent().getParent());
                        }
                    }
                }
                 CompilerRunner.LOGGER.warning("Could not find resource via ClassLoader for path: {}", relativePath);
            } catch (URISyntaxException | IOException | RuntimeException e) {
                 CompilerRunner.LOGGER.error("Failed resolving resource from ClassLoader for path: {}", relativePath, e);
            }
            return Optional.empty();
        }

        private Path getPathFromUri(URI uri) throws IOException {
            if ("jar".equals(uri.getScheme())) {
                // For "jar:file:/m/x.jar!/t/a", parts[0] is "jar:file:/m/x.jar", which identifies
                // the jar filesystem, and parts[1] is "/t/a", the path inside it.
                String[] parts = uri.toString().split("!");
                URI jarUri = URI.create(parts[0]);
                FileSystem fs;
                try {
                    // A jar filesystem that is already open is reused, because newFileSystem
                    // throws FileSystemAlreadyExistsException for a URI that is already open. The
                    // returned Path belongs to this filesystem, so the filesystem must stay open
                    // while callers use the Path.
                    fs = FileSystems.getFileSystem(jarUri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(jarUri, Map.of());
                }
                return fs.getPath(parts[1]);
            } else if ("file".equals(uri.getScheme())) {
                return Path.of(uri);
            }
            // Any other scheme gives null. The caller turns this into an empty Optional for a
            // direct hit, or skips it in the directory probe.
            return null;
        }
    }
}
