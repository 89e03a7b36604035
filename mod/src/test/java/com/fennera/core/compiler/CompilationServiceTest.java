/*
 * Runs CompilationService end to end on a small workspace: four game versions, a Paths group
 * holding dirt_path and andesite_path, a Rocks group holding stone, and one opaque dirt_path
 * sheet. The tests check output names and the split into version ranges, the pack.mcmeta formats,
 * the properties text, the respackopts switch, mod exclusion, version limits, slicing failures,
 * raw exports, emissive tiles and static asset modules, by reading back the zips or folders the
 * service wrote.
 */
package com.fennera.core.compiler;

import com.fennera.TestFiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompilationServiceTest {
    /**
     * The overlay folder where the tests expect dirt_path's tiles and properties file.
     */
    private static final String DIRT_PATH = "assets/minecraft/optifine/ctm/_overlay/9999_minecraft_dirt_path/";

    @TempDir
    Path workspace;
    @TempDir
    Path output;
    /**
     * Collects every reporter message, because compile passes reports::add as the reporter.
     */
    private final List<String> reports = new ArrayList<>();

    @BeforeEach
    void createWorkspace() throws IOException {
        // 1.20.1 has format 15 on its own, while 1.20.2 and 1.20.4 have formats 18 and 22.
        TestFiles.write(workspace.resolve("config/game_versions.toml"), """
                [[versions]]
                version = "1.20.1"
                pack_format = 15
                [[versions]]
                version = "1.20.2"
                pack_format = 18
                [[versions]]
                version = "1.20.4"
                pack_format = 22
                [[versions]]
                version = "1.21.10"
                pack_format = 69
                """);
        TestFiles.write(workspace.resolve("config/groups_def.toml"), """
                [paths]
                items = ["minecraft:dirt_path", "create:andesite_path"]
                [rocks]
                items = ["minecraft:stone"]
                """);
        // By default only dirt_path exists, so Rocks has no assets and no Rocks pack is written
        // unless a test adds stone.
        TestFiles.write(workspace.resolve("config/packs_split.toml"), """
                [Paths]
                items = ["paths"]
                [Rocks]
                items = ["rocks"]
                """);
        TestFiles.sheet(workspace.resolve("textures/minecraft/dirt_path.png"));
    }

    private CompilationResult compile(List<String> excludedMods, boolean respackopts, ExportMode mode,
                                      OutputNameStyle style, String... versions) throws IOException {
        // Texture version 3.0 is what appears in VERSIONED names.
        CompilationRequest request = new CompilationRequest(workspace, output, excludedMods, List.of(versions),
                "3.0", mode, respackopts, style);
        return new CompilationService().compile(request, reports::add);
    }

    /**
     * Compiles as the mod does and returns the entries of the named pack.
     */
    private Map<String, byte[]> compileForTheMod(String pack, boolean respackopts, List<String> excludedMods) throws IOException {
        // A single version gives one range and SIMPLE names carry no version, so the output is
        // Connected-<pack>.zip.
        compile(excludedMods, respackopts, ExportMode.ZIP, OutputNameStyle.SIMPLE, "1.20.1");
        return TestFiles.unzip(output.resolve("Connected-" + pack + ".zip"));
    }

    private Set<String> outputNames(CompilationResult result) {
        return result.generatedPacks().stream().map(path -> path.getFileName().toString()).collect(Collectors.toSet());
    }

    private static JsonObject pack(Path folder) throws IOException {
        return JsonParser.parseString(Files.readString(folder.resolve("pack.mcmeta"))).getAsJsonObject().getAsJsonObject("pack");
    }

    @Test
    void writesOnePackForEachRangeOfTheSelectedVersions() throws IOException {
        // This stale file sits in the folder the run is about to replace.
        TestFiles.write(output.resolve("Connected-Paths-3.0-1.20.1/stale.txt"), "from an earlier run");

        CompilationResult result = compile(List.of(), false, ExportMode.FOLDER, OutputNameStyle.VERSIONED,
                "1.20.1", "1.20.2", "1.20.4");

        // The selection splits into 1.20.1 alone and 1.20.2 to 1.20.4, and the single-version
        // range is named with one bound.
        assertEquals(List.of(output.resolve("Connected-Paths-3.0-1.20.1"), output.resolve("Connected-Paths-3.0-1.20.2-1.20.4")),
                result.generatedPacks());
        assertFalse(Files.exists(output.resolve("Connected-Paths-3.0-1.20.1/stale.txt")));
        JsonObject lowest = pack(result.generatedPacks().get(0));
        assertEquals(15, lowest.get("pack_format").getAsInt());
        // The lowest pack has only pack_format 15, while the spanning pack lists its formats 18
        // and 22.
        assertFalse(lowest.has("supported_formats"));
        assertEquals("[18,22]", pack(result.generatedPacks().get(1)).get("supported_formats").toString());
        // Tile 16 is the last of the 17 tiles, so its presence shows the full set was extracted.
        assertTrue(Files.isRegularFile(result.generatedPacks().get(1).resolve(DIRT_PATH + "16.png")));
        assertTrue(reports.contains("[INFO] Generated " + result.generatedPacks().get(1)));
    }

    @Test
    void theModsRequestGivesOneZipNamedAfterThePack() throws IOException {
        Map<String, byte[]> entries = compileForTheMod("Paths", false, List.of());

        // The expected set is exactly 17 tiles, the properties file and pack.mcmeta, with nothing
        // extra.
        Set<String> expected = IntStream.range(0, 17).mapToObj(tile -> DIRT_PATH + tile + ".png").collect(Collectors.toSet());
        expected.add("pack.mcmeta");
        expected.add(DIRT_PATH + "dirt_path.properties");
        assertEquals(expected, entries.keySet());
        // matchBlocks names the other block in the group while connectTiles names dirt_path
        // itself.
        assertEquals("matchBlocks=create:andesite_path\nmethod=overlay\nlayer=cutout\ntiles=0-16\nconnectTiles=minecraft:dirt_path\n",
                new String(entries.get(DIRT_PATH + "dirt_path.properties")));
    }

    @Test
    void respackoptsFollowTheRequestWhateverTheirConfigSays() throws IOException {
        TestFiles.write(workspace.resolve("config/respackopts.toml"), "[respackopts]\nenabled = true\nversion = 9\n");

        Map<String, byte[]> without = compileForTheMod("Paths", false, List.of());
        // Both runs write the same Connected-Paths.zip; the first map was read into memory before
        // the second run overwrote the file.
        Map<String, byte[]> with = compileForTheMod("Paths", true, List.of());

        assertFalse(without.keySet().stream().anyMatch(name -> name.contains("respackopts") || name.contains("lang") || name.endsWith(".rpo")));
        // The version comes from the file even though enabling is decided by the request.
        assertTrue(new String(with.get("respackopts.json5")).contains("\"version\": 9"));
        assertTrue(with.containsKey("assets/minecraft/lang/en_us.json"));
        assertTrue(with.containsKey(DIRT_PATH + ".rpo"));
    }

    @Test
    void anExcludedModsTexturesAndBlocksAreLeftOut() throws IOException {
        TestFiles.sheet(workspace.resolve("textures/create/andesite_path.png"));

        Map<String, byte[]> entries = compileForTheMod("Paths", false, List.of("create"));

        assertFalse(entries.keySet().stream().anyMatch(name -> name.contains("andesite_path")));
        // Once create is excluded, matchBlocks falls back to dirt_path alone, unlike the
        // andesite_path value expected above.
        assertTrue(new String(entries.get(DIRT_PATH + "dirt_path.properties")).startsWith("matchBlocks=minecraft:dirt_path\n"));
    }

    @Test
    void aTextureOutsideItsGameVersionsIsLeftOutOfThatRange() throws IOException {
        TestFiles.sheet(workspace.resolve("textures/minecraft/stone.png"));
        TestFiles.write(workspace.resolve("textures/minecraft/stone.json"), "{\"maxGameVersion\": \"1.20.1\"}");

        CompilationResult result = compile(List.of(), false, ExportMode.ZIP, OutputNameStyle.VERSIONED, "1.20.1", "1.20.2");

        // The two selected versions form separate ranges, and stone, limited to 1.20.1, puts Rocks
        // only in the first range.
        assertEquals(Set.of("Connected-Paths-3.0-1.20.1.zip", "Connected-Rocks-3.0-1.20.1.zip", "Connected-Paths-3.0-1.20.2.zip"),
                outputNames(result));
    }

    @Test
    void aTextureThatFailsToSliceIsReportedWhileTheOthersAreBuilt() throws IOException {
        // A width of 10 is not a multiple of 7, so slicing this image fails.
        Path broken = TestFiles.image(workspace.resolve("textures/minecraft/stone.png"), 10, 10, (x, y) -> 0);

        CompilationResult result = compile(List.of(), false, ExportMode.ZIP, OutputNameStyle.SIMPLE, "1.20.1");

        // Only Paths is written, because the broken stone was left out and Rocks therefore has no
        // assets.
        assertEquals(Set.of("Connected-Paths.zip"), outputNames(result));
        assertTrue(reports.stream().anyMatch(line -> line.startsWith("[ERROR]") && line.contains(broken.toString())), reports.toString());
    }

    @Test
    void aRawExportIsCopiedUnchangedWithItsAnimation() throws IOException {
        // 16 × 32 is not a 7 × 3 sheet, which works only because a raw export is never sliced.
        Path water = TestFiles.image(workspace.resolve("raw_textures/minecraft/water.png"), 16, 32, (x, y) -> 0xFF0000FF);
        TestFiles.write(workspace.resolve("raw_textures/minecraft/water.json"), "{\"blockID\": \"minecraft:stone\", \"exportAsRaw\": \"block\"}");
        TestFiles.write(workspace.resolve("raw_textures/minecraft/water.png.mcmeta"), "{\"animation\": {}}");

        Map<String, byte[]> entries = compileForTheMod("Rocks", false, List.of());

        // The bytes must match the source exactly, with no re-encoding.
        assertArrayEquals(Files.readAllBytes(water), entries.get("assets/minecraft/textures/block/water.png"));
        assertEquals("{\"animation\": {}}", new String(entries.get("assets/minecraft/textures/block/water.png.mcmeta")));
        // No overlay entries appear, because a raw export goes under its export-as-raw folder
        // instead.
        assertFalse(entries.keySet().stream().anyMatch(name -> name.contains("optifine")));
    }

    @Test
    void anEmissiveTexturesTilesStandBesideTheStandardOnes() throws IOException {
        TestFiles.sheet(workspace.resolve("textures/minecraft/dirt_path_e.png"));

        Map<String, byte[]> entries = compileForTheMod("Paths", false, List.of());

        for (int tile = 0; tile < 17; tile++) {
            // Every tile appears twice, once plain and once with the _e suffix.
            assertTrue(entries.containsKey(DIRT_PATH + tile + ".png") && entries.containsKey(DIRT_PATH + tile + "_e.png"));
        }
        // The emissive sheet adds tiles but no second properties file.
        assertEquals(1, entries.keySet().stream().filter(name -> name.endsWith(".properties")).count());
    }

    @Test
    void aStaticAssetModuleGoesIntoTheTargetedPacksOnly() throws IOException {
        // Stone gives Rocks an asset, so a Rocks zip exists that can be checked for the module's
        // absence.
        TestFiles.sheet(workspace.resolve("textures/minecraft/stone.png"));
        TestFiles.write(workspace.resolve("config/static_assets.toml"), "[extra]\nenabled = true\ntarget_packs = [\"Paths\"]\n");
        TestFiles.write(workspace.resolve("static_assets/extra/assets/minecraft/extra.txt"), "static");

        Map<String, byte[]> paths = compileForTheMod("Paths", false, List.of());
        Map<String, byte[]> rocks = TestFiles.unzip(output.resolve("Connected-Rocks.zip"));

        assertEquals("static", new String(paths.get("assets/minecraft/extra.txt")));
        assertFalse(rocks.containsKey("assets/minecraft/extra.txt"));
    }
}
