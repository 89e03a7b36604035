/*
 * Checks that saving the texture version trims it, rejects a blank value or a missing folder, and
 * keeps the file's other keys. Also checks that an empty folder loads with texture version 3.0,
 * and that a game version whose pack_format is missing or zero is refused.
 */
package com.fennera.core.config;

import com.fennera.TestFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigLoaderTest {
    @TempDir
    Path config;

    @Test
    void savesTheTrimmedTextureVersionAndKeepsTheOtherKeys() throws IOException {
        // The author key is present to prove that saving rewrites only the version.
        Path file = TestFiles.write(config.resolve("texture_version.toml"), "version = \"3.0\"\nauthor = \"tilewright\"\n");

        ConfigLoader.saveTextureVersion(config.toFile(), " 3.1 ");

        assertEquals("3.1", ConfigLoader.loadConfigs(config.toFile()).textureVersion);
        assertTrue(Files.readString(file).contains("tilewright"));
        // A value that trims to empty is refused.
        assertThrows(IllegalArgumentException.class, () -> ConfigLoader.saveTextureVersion(config.toFile(), "  "));
        assertThrows(IllegalArgumentException.class, () -> ConfigLoader.saveTextureVersion(new File(config.toFile(), "missing"), "3.2"));
    }

    @Test
    void refusesAVersionWithoutAPositivePackFormat() throws IOException {
        // With no config files at all, the texture version defaults to 3.0.
        assertEquals("3.0", ConfigLoader.loadConfigs(config.toFile()).textureVersion);

        TestFiles.write(config.resolve("game_versions.toml"), "[[versions]]\nversion = \"1.20.1\"\n");
        assertThrows(IllegalArgumentException.class, () -> ConfigLoader.loadConfigs(config.toFile()));
        // Present but zero is refused just like absent.
        TestFiles.write(config.resolve("game_versions.toml"), "[[versions]]\nversion = \"1.20.1\"\npack_format = 0\n");
        assertThrows(IllegalArgumentException.class, () -> ConfigLoader.loadConfigs(config.toFile()));
    }
}
