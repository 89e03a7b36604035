/*
 * Acts as the NeoForge entry point: building the @Mod class hands a NeoForge-backed PlatformHelper
 * to CompilerRunner.run, which does the real work. The helper answers directory, mod-list and
 * version queries from FMLPaths and ModList, and falls back to fixed version strings when lookups
 * fail. Resource lookup first asks the mod's own file through reflection on several method names,
 * then the class loader. Class-loader URLs become Path objects, and a zip filesystem is opened for
 * jar URLs when none is open yet.
 */
package com.fennera.neoforge;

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

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

@Mod(CompilerRunner.MOD_ID)
public class FenneRaNeoForge {

    /**
     * The loader instantiates this class, so the compiler runs synchronously during mod
     * construction, before the constructor returns.
     */
    public FenneRaNeoForge() {
        // Initialize and run compiler
        CompilerRunner.run(new NeoForgePlatformHelper());
    }

    private static class NeoForgePlatformHelper implements PlatformHelper {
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
            // Yields one id per IModInfo that ModList reports, in the list's order.
            return ModList.get().getMods().stream()
                    .map(IModInfo::getModId)
                    .collect(Collectors.toList());
        }

        @Override
        public String getMinecraftVersion() {
            // Get from the "minecraft" mod container
            Optional<? extends ModContainer> mcContainer = ModList.get().getModContainerById("minecraft");
            if (mcContainer.isPresent()) {
                // The "minecraft" container's version object is turned into text with toString;
                // the reflective path below is tried only when that container is absent.
                return mcContainer.get().getModInfo().getVersion().toString();
            }

            // Fallback: FMLLoader.versionInfo().mcVersion() via reflection
            try {
                // invoke(null) means versionInfo must be static; a missing method or a failed call
                // lands in the catch and returns "1.21.1", while a null result falls through to
                // the warning after the try.
                Method m = FMLLoader.class.getMethod("versionInfo");
                Object vInfo = m.invoke(null);
                if (vInfo != null) {
                    Method mcVerMethod = vInfo.getClass().getMethod("mcVersion");
                    // A non-String result throws ClassCastException, which the RuntimeException
                    // branch of the catch handles.
                    return (String) mcVerMethod.invoke(vInfo);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                CompilerRunner.LOGGER.warning("Failed to get Minecraft version via NeoForge reflection, falling back to 1.21.1", e);
                return "1.21.1";
            }

            CompilerRunner.LOGGER.warning("Failed to get Minecraft version via NeoForge, falling back to 1.21.1");
            return "1.21.1";
        }

        @Override
        public String getModVersion() {
            Optional<? extends ModContainer> modContainer = ModList.get().getModContainerById(CompilerRunner.MOD_ID);
            if (modContainer.isPresent()) {
                return modContainer.get().getModInfo().getVersion().toString();
            }
            CompilerRunner.LOGGER.warning("Failed to get Mod version via NeoForge ModList, falling back to 1.0.0");
            return "1.0.0";
        }

        @Override
        public Optional<Path> getTemplateResourcePath(String relativePath) {
            // First try: Get path from ModList IModFile
            Optional<? extends ModContainer> modContainer = ModList.get().getModContainerById(CompilerRunner.MOD_ID);
            if (modContainer.isPresent()) {
                try {
                    // The owning file is held as Object so the candidate methods below are found
                    // by name at runtime.
                    Object modFile = modContainer.get().getModInfo().getOwningFile().getFile();
                    
                    // Try findResource(String)
                    try {
                        // Candidates are tried in order; NoSuchMethodException skips only that
                        // candidate, and a null or nonexistent path also moves on, but any other
                        // reflective failure jumps to the outer catch and goes straight to the
                        // class-loader fallback.
                        Method m = modFile.getClass().getMethod("findResource", String.class);
                        Path p = (Path) m.invoke(modFile, relativePath);
                        if (p != null && Files.exists(p)) return Optional.of(p);
                    } catch (NoSuchMethodException ignored) {}

                    // Try findResource(String[])
                    try {
                        Method m = modFile.getClass().getMethod("findResource", String[].class);
                        // Casting the array to Object passes it as the single argument instead of
                        // spreading it as varargs.
                        Path p = (Path) m.invoke(modFile, (Object) new String[]{relativePath});
                        if (p != null && Files.exists(p)) return Optional.of(p);
                    } catch (NoSuchMethodException ignored) {}

                    // Try findPath(String)
                    try {
                        Method m = modFile.getClass().getMethod("findPath", String.class);
                        Path p = (Path) m.invoke(modFile, relativePath);
                        if (p != null && Files.exists(p)) return Optional.of(p);
                    } catch (NoSuchMethodException ignored) {}
                } catch (ReflectiveOperationException | RuntimeException t) {
                    CompilerRunner.LOGGER.warning("Failed resolving resource path via NeoForge IModFile reflection for path: {}", relativePath, t);
                }
            } else {
                CompilerRunner.LOGGER.warning("Failed to get Mod container via NeoForge ModList for resource path lookup: {}", relativePath);
            }

            // Fallback: Try to find the resource via the class loader
            return findResourceFromClassLoader(relativePath);
        }

        private Optional<Path> findResourceFromClassLoader(String relativePath) {
            try {
                ClassLoader cl = FenneRaNeoForge.class.getClassLoader();
                URL url = cl.getResource(relativePath);
                
                // A name with no dot is treated as a directory: it probes a known file beneath it
                // and walks two parents up, e.g. "templates" finds
                // ".../templates/config/texture_version.toml", then ".../templates/config", then
                // ".../templates". This branch always returns, so it never reaches the plain
                // lookup below.
                if (url == null && !relativePath.contains(".")) {
                    // Try to find version file to infer directory root
                    url = cl.getResource(relativePath + "/config/texture_version.toml");
                    if (url != null) {
                        Path p = getPathFromUri(url.toURI());
                        if (p != null && p.getParent() != null && p.getParent().getParent() != null) {
                            return Optional.of(p.getParent().getParent());
                        }
                    }
                    CompilerRunner.LOGGER.warning("Could not find resource via ClassLoader for path: {}", relativePath);
                    return Optional.empty();
                }

                if (url != null) {
                    Path p = getPathFromUri(url.toURI());
                    // ofNullable because getPathFromUri returns null for schemes other than jar
                    // and file.
                    return Optional.ofNullable(p);
                } else {
                    CompilerRunner.LOGGER.warning("Could not find resource via ClassLoader for path: {}", relativePath);
                }
            } catch (URISyntaxException | IOException | RuntimeException e) {
                CompilerRunner.LOGGER.error("Failed resolving resource from ClassLoader for path: {}", relativePath, e);
            }
            return Optional.empty();
        }

        private Path getPathFromUri(URI uri) throws IOException {
            if ("jar".equals(uri.getScheme())) {
                // Splitting "jar:file:/x.jar!/a/b" on "!" gives the archive URI "jar:file:/x.jar"
                // and the inner path "/a/b".
                String[] parts = uri.toString().split("!");
                URI jarUri = URI.create(parts[0]);
                FileSystem fs;
                try {
                    // An already-open filesystem for the archive is reused; otherwise a new one is
                    // created and left open, so returned paths stay usable after this method
                    // returns.
                    fs = FileSystems.getFileSystem(jarUri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(jarUri, Map.of());
                }
                return fs.getPath(parts[1]);
            } else if ("file".equals(uri.getScheme())) {
                // Plain directories on disk map directly to a default-filesystem Path.
                return Path.of(uri);
            }
            return null;
        }
    }
}
