/*
 * Runs Processor.processSingle and then generatePropertiesText on hand-built texture metadata and
 * compares the properties text line by line. configs() builds a group of three a: blocks related
 * to a rocks group, with a:two listed only from 1.21, so the same metadata yields a different
 * matchBlocks line for each game version.
 */
package com.fennera.core.pipeline;

import com.fennera.core.config.InputParser;
import com.fennera.core.model.Configs;
import com.fennera.core.model.TextureMetadata;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProcessorTest {
    private static Configs.TomlGroup group(String... items) {
        Configs.TomlGroup group = new Configs.TomlGroup();
        group.items = List.of(items);
        return group;
    }

    private static Configs configs() {
        Configs configs = new Configs();
        // Group order matters: the expected matchBlocks lists a:one's later members as a:two, then
        // a:three.
        configs.groupsDef = Map.of("paths", group("a:one", "a:two", "a:three"), "rocks", group("b:rock"));
        configs.groupRelations = Map.of("paths", group("rocks"));
        configs.blocksPerVersion = new Configs.BlocksPerVersionConfig();
        // a:two is tied to 1.21, so the 1.20 run drops it from matchBlocks.
        configs.blocksPerVersion.blocks = Map.of("a:two", "1.21");
        configs.gameVersions = new Configs.GameVersionsConfig();
        configs.gameVersions.versions = List.of(entry("1.20"), entry("1.21"));
        return configs;
    }

    private static Configs.GameVersionEntry entry(String version) {
        Configs.GameVersionEntry entry = new Configs.GameVersionEntry();
        entry.version = version;
        // Both versions share pack format 1, so only the version string separates the two runs.
        entry.pack_format = BigDecimal.ONE;
        return entry;
    }

    private static String properties(TextureMetadata metadata, String version) {
        InputParser.ProcessedFile file = new InputParser.ProcessedFile();
        file.metadata = metadata;
        // The base name is the part of the id after the colon, so a:one gives one.
        file.baseName = metadata.getBlockID().split(":")[1];
        Processor processor = new Processor(configs(), List.of());
        return processor.generatePropertiesText(processor.processSingle(file), false, version);
    }

    @Test
    void matchesTheLaterBlocksOfTheGroupTheRelatedGroupsAndTheAppendedOnes() {
        TextureMetadata metadata = new TextureMetadata();
        metadata.setBlockID("a:one");
        metadata.setMatchBlocksAppend(List.of("c:extra"));
        metadata.setConnectTiles(List.of("a:tile"));
        metadata.setConnectTilesAppend(List.of("b:tile"));
        metadata.setTintIndex(0);
        metadata.setTintBlock("minecraft:grass_block");

        // a:one itself is left out of matchBlocks. Its later group members come first, then b:rock
        // from the related rocks group, then the appended c:extra. connectTiles joins its own list
        // with the appended one, and tiles=0-16 numbers the 17 overlay tiles.
        assertEquals("matchBlocks=a:two a:three b:rock c:extra\nmethod=overlay\nlayer=cutout\ntiles=0-16\n"
                + "connectTiles=a:tile b:tile\ntintIndex=0\ntintBlock=minecraft:grass_block\n", properties(metadata, "1.21"));
        assertEquals("matchBlocks=a:three b:rock c:extra", properties(metadata, "1.20").lines().findFirst().orElseThrow());
    }

    @Test
    void anEmptyMatchFallsBackToTheBlockItself() {
        TextureMetadata metadata = new TextureMetadata();
        metadata.setBlockID("b:rock");

        // b:rock is last in its group and rocks has no relations, so matchBlocks falls back to
        // b:rock. connectTiles falls back the same way, and no tint lines appear when no tint is
        // set.
        assertEquals("matchBlocks=b:rock\nmethod=overlay\nlayer=cutout\ntiles=0-16\nconnectTiles=b:rock\n", properties(metadata, "1.20"));
    }

    @Test
    void aTextureWithoutBlockIdMatchesItselfUnderItsOwnName() {
        InputParser.ProcessedFile file = new InputParser.ProcessedFile();
        file.metadata = new TextureMetadata();
        file.baseName = "stone";
        Processor processor = new Processor(new Configs(), List.of());

        // With no block id and an empty Configs, the base name stone gains the minecraft:
        // namespace.
        assertEquals("matchBlocks=minecraft:stone\nmethod=overlay\nlayer=cutout\ntiles=0-16\nconnectTiles=minecraft:stone\n",
                processor.generatePropertiesText(processor.processSingle(file), false, "1.20"));
    }
}
