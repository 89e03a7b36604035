package com.fennera.core.pipeline;

import com.fennera.core.config.InputParser;
import com.fennera.core.model.Configs;
import com.fennera.core.model.TextureMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns parsed texture files into assets with output folder, render order and target packs, and
 * builds the overlay properties text for each one.
 */
public class Processor {

    private final Configs configs;
    
    // Excluded Mods (e.g. mods that are NOT loaded in the game)
    private final List<String> excludedMods;

    /**
     * Plain mutable holder; every field except propertiesText is set in processSingle.
     */
    public static class ProcessedAsset {
        public InputParser.ProcessedFile originalFile;
        public String logicalName; // The base name of the texture (e.g. "bookshelf")
        public String modId; // Mod ID taken from the block ID (e.g. "minecraft")
        public String tileName; // Final output tile name
        public String renderFolder; // Output folder name (e.g., 0012_minecraft_bookshelf)
        public String propertiesText;
        
        // Output Packs determined based on configs
        public List<String> targetPacks;
    }

    public Processor(Configs configs, List<String> excludedMods) {
        this.configs = configs;
        // A null list is treated as "nothing excluded" so isModExcluded never has to handle a
        // missing list.
        this.excludedMods = excludedMods == null ? new ArrayList<>() : excludedMods;
    }

    public List<ProcessedAsset> processAll(List<InputParser.ProcessedFile> textures) {
        List<ProcessedAsset> assets = new ArrayList<>();
        for (InputParser.ProcessedFile tex : textures) {
            assets.add(processSingle(tex));
        }
        return assets;
    }

    public ProcessedAsset processSingle(InputParser.ProcessedFile tex) {
        ProcessedAsset asset = new ProcessedAsset();
        asset.originalFile = tex;
        
        // Step 1: Determine Logical Name & Mod
        String blockId = tex.metadata.getBlockID();
        asset.logicalName = tex.baseName;
        // Anything from the first '@' on is a variant suffix, so "bookshelf@2" and "bookshelf"
        // share the logical name "bookshelf".
        if (asset.logicalName.contains("@")) {
            asset.logicalName = asset.logicalName.substring(0, asset.logicalName.indexOf('@'));
        }
        
        // Step 2: Parse Mod ID
        if (blockId != null && blockId.contains(":")) {
            // Only the text before the first colon is kept, so "create:andesite_casing" gives
            // "create".
            asset.modId = blockId.split(":")[0];
        } else {
            asset.modId = "minecraft";
        }
        
        // Base Tile Name
        asset.tileName = asset.logicalName;
        // Emissive textures drop their "_e" suffix so they land in the same render folder as the
        // base texture.
        if (tex.isEmissive && asset.tileName.endsWith("_e")) {
            asset.tileName = asset.tileName.substring(0, asset.tileName.length() - 2);
        }
        
        // Step 3: Render Order & Folder
        int rIndex = getRenderOrderIndex(asset.modId, asset.tileName);
        // Zero-padded to four digits so folders sort by render order as text; index 3 with
        // minecraft/bookshelf gives "0003_minecraft_bookshelf".
        asset.renderFolder = String.format("%04d_%s_%s", rIndex, asset.modId, asset.tileName);
        
        // Step 4: Pack Routing
        asset.targetPacks = getTargetPacks(blockId);
        
        return asset;
    }

    /**
     * Looks up "modId/tileName" in the render order list; earlier entries get higher indexes, and
     * unlisted keys get 9999, which sorts after every listed one.
     */
    private int getRenderOrderIndex(String modId, String tileName) {
        String key = modId + "/" + tileName;
        if (configs.renderOrder != null) {
            int size = configs.renderOrder.size();
            for (int i = 0; i < size; i++) {
                if (configs.renderOrder.get(i).equals(key)) {
                    // Reversed index: in a list of 10 entries, the first gives 9 and the last
                    // gives 0.
                    return size - 1 - i;
                }
            }
        }
        return 9999; // fallback
    }

    /**
     * A block goes to every pack whose split list names its group; with no group or no split
     * config the list is empty.
     */
    private List<String> getTargetPacks(String blockID) {
        String group = getGroupForBlock(blockID);
        List<String> packs = new ArrayList<>();
        if (group != null && configs.packsSplit != null) {
            for (Map.Entry<String, Configs.TomlGroup> entry : configs.packsSplit.entrySet()) {
                if (entry.getValue().items != null && entry.getValue().items.contains(group)) {
                    packs.add(entry.getKey());
                }
            }
        }
        return packs;
    }

    private String getGroupForBlock(String blockID) {
        if (configs.groupsDef == null) return null;
        
        // The first group containing the block wins, so a block listed in two groups only ever
        // gets the first one the map iterates to.
        for (Map.Entry<String, Configs.TomlGroup> entry : configs.groupsDef.entrySet()) {
            if (entry.getValue().items != null && entry.getValue().items.contains(blockID)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Generates the properties text natively as a String.
     * @param asset the processed asset
     * @param isTranslucent whether the translucent layer is used instead of cutout
     * @param mcVersion current profile's target Minecraft version (e.g. "1.20.1"), used for version-based block pruning
     */
    public String generatePropertiesText(ProcessedAsset asset, boolean isTranslucent, String mcVersion) {
        StringBuilder opts = new StringBuilder();

        TextureMetadata meta = asset.originalFile.metadata;
        // With no block ID, the asset's own mod and tile name stand for the block, as in the default
        // connect tile.
        String ownBlock = meta.getBlockID() != null ? meta.getBlockID() : asset.modId + ":" + asset.tileName;
        String group = getGroupForBlock(meta.getBlockID());
        
        // Evaluate match blocks explicitly
        List<String> matchBlocks = new ArrayList<>();
        if (group != null && configs.groupsDef != null && configs.groupsDef.containsKey(group)) {
            // Everything after the block ID to the end of the list
            List<String> itemsInGroup = configs.groupsDef.get(group).items;
            // Only the blocks after this one in its group are matched, so each pair within a group
            // gets one overlay, not two.
            int idx = itemsInGroup.indexOf(meta.getBlockID());
            // The last block in its group adds nothing here and relies on related groups and
            // appended blocks.
            if (idx != -1 && (idx + 1 < itemsInGroup.size())) {
                matchBlocks.addAll(itemsInGroup.subList(idx + 1, itemsInGroup.size()));
            }
            
            // Add all blocks of the related groups
            if (configs.groupRelations != null && configs.groupRelations.containsKey(group)) {
                List<String> rels = configs.groupRelations.get(group).items;
                if (rels != null) {
                    for (String relGroup : rels) {
                        if (configs.groupsDef.containsKey(relGroup) && configs.groupsDef.get(relGroup).items != null) {
                            // Related groups are added in full, with no position cutoff and no
                            // duplicate removal.
                            matchBlocks.addAll(configs.groupsDef.get(relGroup).items);
                        }
                    }
                }
            }
        } else {
            // If group not defined, just add the block id itself
            matchBlocks.add(ownBlock);
        }

        // Add match blocks append
        if (meta.getMatchBlocksAppend() != null && !meta.getMatchBlocksAppend().isEmpty()) {
            matchBlocks.addAll(meta.getMatchBlocksAppend());
        }

        // Filter out excluded or not loaded Mods/Blocks, and filter out blocks introduced AFTER mcVersion
        List<String> filteredBlocks = new ArrayList<>();
        var versionMap = (configs.blocksPerVersion != null) ? configs.blocksPerVersion.getBlockVersionMap() : null;

        for (String b : matchBlocks) {
            // A value without a colon is treated as the mod id itself.
            String bModId = b.contains(":") ? b.split(":")[0] : b;
            
            // 1. Check if mod is explicitly excluded or unloaded
            if (isModExcluded(bModId)) continue;

            // 2. Check version compatibility (discards if introduced in a newer version than mcVersion)
            if (mcVersion != null && !mcVersion.isEmpty() && versionMap != null && configs.gameVersions != null) {
                String introVersion = versionMap.get(b);
                if (introVersion != null) {
                    if (!configs.gameVersions.isVersionAtMost(introVersion, mcVersion)) {
                        continue; // introduced later than target version
                    }
                }
            }

            filteredBlocks.add(b);
        }
        
        // Fallback: if completely filtered, contain at least itself
        if (filteredBlocks.isEmpty()) {
            filteredBlocks.add(ownBlock);
        }
        
        String pLayer = isTranslucent ? "translucent" : "cutout";

        // Write properties to string
        opts.append("matchBlocks=").append(String.join(" ", filteredBlocks)).append("\n");
        opts.append("method=overlay\n");
        opts.append("layer=").append(pLayer).append("\n");
        // Written unchanged for every asset.
        opts.append("tiles=0-16\n");

        // Determine Connect Tiles Target list
        List<String> tiles = new ArrayList<>();
        
        // Use the explicit connect tiles if present
        if (meta.getConnectTiles() != null && !meta.getConnectTiles().isEmpty()) {
            tiles.addAll(meta.getConnectTiles());
        } else {
            // Default behavior: self
            tiles.add(asset.modId + ":" + asset.tileName);
        }
        
        // Append additional tiles
        if (meta.getConnectTilesAppend() != null) {
            tiles.addAll(meta.getConnectTilesAppend());
        }

        // Trim out unloaded/excluded mods' connected tiles
        List<String> filteredTiles = new ArrayList<>();
        for (String t : tiles) {
            // Tiles are filtered the same way as blocks, but with no version check and no
            // fallback.
            String tModId = t.contains(":") ? t.split(":")[0] : t;
            if (!isModExcluded(tModId)) {
                filteredTiles.add(t);
            }
        }

        // connectTiles is left out entirely rather than written empty.
        if (!filteredTiles.isEmpty()) {
            opts.append("connectTiles=").append(String.join(" ", filteredTiles)).append("\n");
        }

        // Append colors
        if (meta.getTintIndex() != null) {
            opts.append("tintIndex=").append(meta.getTintIndex()).append("\n");
        }
        if (meta.getTintBlock() != null && !meta.getTintBlock().isEmpty()) {
            opts.append("tintBlock=").append(meta.getTintBlock()).append("\n");
        }

        return opts.toString();
    }

    /**
     * Matching ignores case, so "Create" in the excluded list also drops "create:" entries.
     */
    private boolean isModExcluded(String modId) {
        if (excludedMods == null || excludedMods.isEmpty()) return false;
        for (String ex : excludedMods) {
            if (ex.equalsIgnoreCase(modId)) return true;
        }
        return false;
    }
}
