/*
 * Checks how InputParser walks a textures folder: the mod ID comes from the first folder level and
 * defaults to minecraft at the root, exclusion works even with different letter case, a texture's
 * own JSON wins over the shared one, and a folder that cannot be read does not make the parse
 * throw.
 */
package com.fennera.core.config;

import com.fennera.TestFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

class InputParserTest {
    @TempDir
    Path textures;

    private Map<String, InputParser.ProcessedFile> parse(List<String> excludedMods) {
        // toMap throws on a duplicate key, so two parsed files with the same name would fail the
        // test; the Extra copy of casing.png only works because it is excluded.
        return InputParser.parseDirectory(textures.toFile(), excludedMods).stream()
                .collect(Collectors.toMap(file -> file.imageFile.getName(), file -> file));
    }

    @Test
    void theModComesFromTheFirstFolderAndNamesTheMissingBlock() throws IOException {
        TestFiles.sheet(textures.resolve("stone.png"));
        TestFiles.sheet(textures.resolve("create/blocks/casing.png"));
        TestFiles.sheet(textures.resolve("Extra/casing.png"));

        // The folder is named Extra but excluded as extra, and the count of 2 shows it is dropped.
        Map<String, InputParser.ProcessedFile> files = parse(List.of("extra"));

        assertEquals(2, files.size());
        assertEquals("minecraft:stone", files.get("stone.png").metadata.getBlockID());
        assertEquals("create", files.get("casing.png").modId);
        // The blocks subfolder is not part of the ID; only the first folder and the file name are
        // used.
        assertEquals("create:casing", files.get("casing.png").metadata.getBlockID());
    }

    @Test
    void theTexturesOwnJsonBeatsTheOneNamedWithoutVariantAndEmissiveSuffix() throws IOException {
        TestFiles.sheet(textures.resolve("glass_e.png"));
        TestFiles.sheet(textures.resolve("glass@2.png"));
        TestFiles.write(textures.resolve("glass_e.json"), "{\"blockID\": \"minecraft:own\"}");
        // glass_e has its own JSON, while glass@2 has none and falls back to glass.json once its
        // @2 suffix is removed.
        TestFiles.write(textures.resolve("glass.json"), "{\"blockID\": \"minecraft:shared\", \"connectTiles\": \"minecraft:glass\"}");

        Map<String, InputParser.ProcessedFile> files = parse(List.of());

        assertEquals("minecraft:own", files.get("glass_e.png").metadata.getBlockID());
        assertEquals("minecraft:shared", files.get("glass@2.png").metadata.getBlockID());
        // A single connectTiles string is read as a one-element list.
        assertEquals(List.of("minecraft:glass"), files.get("glass@2.png").metadata.getConnectTiles());
    }

    @Test
    void aFolderThatCannotBeReadEndsTheWalkInsteadOfFailingIt(@TempDir Path elsewhere) throws IOException {
        // Each chain is short enough to make, but joined they pass the system's path length limit.
        String name = "d".repeat(250);
        Path outer = Files.createDirectories(textures.resolve(String.join("/", Collections.nCopies(12, name))));
        Files.createDirectories(elsewhere.resolve(String.join("/", Collections.nCopies(5, name))));
        // Moving the second chain under the first produces a combined path longer than the limit.
        Path moved = Files.move(elsewhere.resolve(name), outer.resolve(name));
        try {
            assertDoesNotThrow(() -> parse(List.of()));
        } finally {
            // Moving it back, even if the assertion fails, keeps the over-long path out of the
            // temporary folders that are deleted afterwards.
            Files.move(moved, elsewhere.resolve(name));
        }
    }
}
