/*
 * Drives the whole compiler through StandInGame, which builds a loader's entry class against a
 * temporary game folder. Each test reads the resulting resource pack zip and the workspace under
 * config/connected-paths-compiler, where the saved generation state records the mod version.
 * compiledAgain swaps the pack for a marker file, so a marker still present after a start shows
 * that the compiler skipped its work.
 */
package com.fennera.core.platform;

import com.fennera.TestFiles;
import com.fennera.core.state.GenerationStateManager;
import com.fennera.stubs.StandInGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompilerRunnerTest {
    private static final String FABRIC = "com.fennera.fabric.FenneRaFabric";

    @TempDir
    Path game;

    private Path workspace() {
        return game.resolve("config/connected-paths-compiler");
    }

    private Path pack() {
        return game.resolve("resourcepacks/Connected-Paths.zip");
    }

    /**
     * Arguments go to StandInGame in this order: entry class, game folder, Minecraft version, mod
     * version, then the ids of the other loaded mods.
     */
    private void start(String entryClass, String minecraftVersion, String modVersion, String... otherMods) throws Exception {
        StandInGame.main(Stream.concat(Stream.of(entryClass, game.toString(), minecraftVersion, modVersion), Stream.of(otherMods))
                .toArray(String[]::new));
    }

    /**
     * Replaces the pack with a marker, starts the game and tells whether the pack was written again.
     */
    private boolean compiledAgain(String modVersion, String... otherMods) throws Exception {
        Files.writeString(pack(), "marker");
        start(FABRIC, "1.21.1", modVersion, otherMods);
        // The pack counts as rewritten whenever its bytes are no longer exactly the marker text.
        return !"marker".equals(new String(Files.readAllBytes(pack())));
    }

    @ParameterizedTest
    @ValueSource(strings = {FABRIC, "com.fennera.forge.FenneRaForge", "com.fennera.neoforge.FenneRaNeoForge"})
    void eachLoaderStartsTheCompilerThroughItsEntryClass(String entryClass) throws Exception {
        start(entryClass, "1.20.1", "1.0.0");

        // The pack must hold exactly tiles 0.png to 16.png, the dirt path properties and
        // pack.mcmeta, and nothing more.
        String folder = "assets/minecraft/optifine/ctm/_overlay/9999_minecraft_dirt_path/";
        Set<String> expected = IntStream.range(0, 17).mapToObj(tile -> folder + tile + ".png").collect(Collectors.toSet());
        expected.add("pack.mcmeta");
        expected.add(folder + "dirt_path.properties");
        assertEquals(expected, TestFiles.unzip(pack()).keySet());
        assertTrue(Files.isRegularFile(workspace().resolve("config/groups_def.toml")));
        // The saved state records the mod version that compiled the pack.
        assertEquals("1.0.0", GenerationStateManager.loadState(workspace().toFile()).getModVersion());
    }

    @Test
    void compilesAgainOnlyWhenAnInputChangesOrThePackIsMissing() throws Exception {
        start(FABRIC, "1.21.1", "1.0.0");

        // Trace: unchanged inputs skip the build, and a new mod version rebuilds. A state saved
        // with other values also rebuilds. Adding a create texture while loading create rebuilds
        // once and then skips. A deleted pack is rebuilt even when no input has changed.
        assertFalse(compiledAgain("1.0.0"));
        assertTrue(compiledAgain("1.1.0"));
        GenerationStateManager.saveState(workspace().toFile(), "1.1.0", "2.0", List.of());
        assertTrue(compiledAgain("1.1.0"));
        TestFiles.sheet(workspace().resolve("textures/create/andesite_path.png"));
        assertTrue(compiledAgain("1.1.0", "create"));
        assertFalse(compiledAgain("1.1.0", "create"));
        Files.delete(pack());
        start(FABRIC, "1.21.1", "1.1.0", "create");
        assertTrue(Files.exists(pack()));
    }

    @Test
    void installedConfigWithoutTheRunningVersionIsCopiedAgainFromTheTemplates() throws Exception {
        start(FABRIC, "1.20.1", "1.0.0");
        // The installed versions file now lists only 1.20.1, not the running 1.21.1, and the state
        // is deleted so that the start cannot skip the build.
        Path versions = TestFiles.write(workspace().resolve("config/game_versions.toml"),
                "[[versions]]\nversion = \"1.20.1\"\npack_format = 15\n");
        Files.delete(workspace().resolve(GenerationStateManager.STATE_FILE_NAME));

        assertTrue(compiledAgain("1.0.0"));
        // Copying from the templates again brings 1.21.1 back into the file.
        assertTrue(Files.readString(versions).contains("\"1.21.1\""));
    }

    @Test
    void aVersionThatTheTemplatesLackIsLoggedAndNothingIsWritten() throws Exception {
        PrintStream standardError = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured so the logged failure can be found, and the finally block
        // restores it even if start throws.
        System.setErr(new PrintStream(log, true));
        try {
            start(FABRIC, "0.1", "1.0.0");
        } finally {
            System.setErr(standardError);
        }

        assertTrue(log.toString().contains("ERROR com.fennera.core.platform.CompilerRunner - Failed to compile"), log.toString());
        // A failed compile leaves no resourcepacks folder and no saved state.
        assertFalse(Files.exists(game.resolve("resourcepacks")));
        assertFalse(Files.exists(workspace().resolve(GenerationStateManager.STATE_FILE_NAME)));
    }
}
