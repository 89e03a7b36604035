package com.fennera.stubs;

import net.fabricmc.api.ClientModInitializer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for Minecraft: holds the game state that the stand-in loaders answer from, and loads
 * the mod's entry class as its loader would.
 * Arguments: entry class, game directory, Minecraft version, fennera version, other loaded mod ids
 * (which load at version 0.0.0).
 */
public final class StandInGame {
    private static Path gameDirectory;
    private static final Map<String, String> MOD_VERSIONS = new LinkedHashMap<>();

    public static void main(String[] args) throws ReflectiveOperationException {
        gameDirectory = Path.of(args[1]).toAbsolutePath().normalize();
        MOD_VERSIONS.clear();
        MOD_VERSIONS.put("minecraft", args[2]);
        MOD_VERSIONS.put("fennera", args[3]);
        for (int index = 4; index < args.length; index++) {
            // Every extra mod reports 0.0.0, unlike a real loader, which reads each mod's declared
            // version.
            MOD_VERSIONS.put(args[index], "0.0.0");
        }
        Object mod = Class.forName(args[0]).getConstructor().newInstance();
        if (mod instanceof ClientModInitializer client) {
            client.onInitializeClient();
        }
    }

    public static Path gameDirectory() {
        return gameDirectory;
    }

    public static Path configDirectory() {
        return gameDirectory.resolve("config");
    }

    /**
     * Loaded mod ids with their versions, in load order.
     */
    public static Map<String, String> modVersions() {
        return MOD_VERSIONS;
    }

    /**
     * Finds a file of the mod through the class path, inside the mod's jar or its classes folder.
     */
    public static Optional<Path> findResource(String path) {
        URL url = StandInGame.class.getClassLoader().getResource(path);
        if (url == null) {
            return Optional.empty();
        }
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // The jar's file system stays open for every later lookup.
                }
            }
            return Optional.of(Path.of(uri));
        } catch (URISyntaxException | IOException error) {
            throw new IllegalStateException("Cannot open " + url, error);
        }
    }
}
