/*
 * Loads the workspace's config folder, gathers textures from its textures and raw_textures
 * folders, and runs them through one Processor. Every asset that is not a raw export is sliced
 * once, up front, into a map keyed by its image path, and that map is handed to every Packager
 * call. VersionRangePlanner then splits the selected game versions into ranges between the
 * configured minimum and maximum. For each range and each pack in packs_split, the service writes
 * one archive holding the assets that target that pack and support at least one version in the
 * range. It returns the written paths in order, together with the elapsed time.
 */
package com.fennera.core.compiler;

import com.fennera.core.config.ConfigLoader;
import com.fennera.core.config.InputParser;
import com.fennera.core.model.Configs;
import com.fennera.core.pipeline.Packager;
import com.fennera.core.pipeline.Processor;
import com.fennera.core.slicer.ImageSlicer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Compiles a workspace into one resource pack for each configured pack and each range of the
 * selected game versions.
 */
public final class CompilationService {

    /**
     * Problems with config, directories and packaging propagate as IOException, but a texture that
     * fails to slice only produces a report line and the run carries on.
     */
    public CompilationResult compile(CompilationRequest request, CompilationReporter reporter) throws IOException {
        long startedAt = System.nanoTime();
        // A null reporter becomes NONE, so every later report call can skip a null check.
        CompilationReporter safeReporter = reporter == null ? CompilationReporter.NONE : reporter;
        File workspace = request.workspaceDirectory().toFile();
        Configs configs = ConfigLoader.loadConfigs(new File(workspace, "config"));
        // The request decides; respackopts.toml only supplies the version and capabilities.
        if (request.enableRespackopts() && configs.respackopts == null) {
            // Without this default object there would be nothing to switch on when no
            // respackopts.toml exists.
            configs.respackopts = new Configs.RespackoptsConfig();
        }
        if (configs.respackopts != null) {
            // This overwrites whatever enabled flag the file held, so a file saying enabled = true
            // combined with a request of false still yields no respackopts output.
            configs.respackopts.enabled = request.enableRespackopts();
        }

        List<InputParser.ProcessedFile> textures = new ArrayList<>();
        // Both folders use the same excluded mods, and entries from textures come before those
        // from raw_textures.
        textures.addAll(InputParser.parseDirectory(new File(workspace, "textures"), request.excludedMods()));
        textures.addAll(InputParser.parseDirectory(new File(workspace, "raw_textures"), request.excludedMods()));
        Processor processor = new Processor(configs, request.excludedMods());

        // Every texture is sliced once, before any pack is written; one that fails is left out.
        Map<Path, ImageSlicer.SliceResult> slices = new HashMap<>();
        List<Processor.ProcessedAsset> assets = new ArrayList<>();
        for (Processor.ProcessedAsset asset : processor.processAll(textures)) {
            File image = asset.originalFile.imageFile;
            // A non-empty export-as-raw folder means the image is copied unchanged, so it is never
            // sliced and cannot fail here.
            String rawFolder = asset.originalFile.metadata.getExportAsRaw();
            try {
                if (rawFolder == null || rawFolder.isEmpty()) {
                    // The path is made absolute and normalized so that different spellings of one
                    // file share a single key.
                    slices.put(image.toPath().toAbsolutePath().normalize(), ImageSlicer.sliceTexture(image));
                }
                // The asset is added only after its slice succeeded, so a texture that fails to
                // slice is absent from every pack and range.
                assets.add(asset);
            } catch (IOException error) {
                safeReporter.report("[ERROR] Failed to slice " + image + ": " + error.getMessage());
            }
        }

        Configs.GameVersionsConfig gameVersions = configs.gameVersions;
        List<String> orderedVersions = gameVersions.getOrderedVersions();
        Path outputDirectory = request.outputDirectory();
        // The directory must exist before the folder branch creates its temporary archive inside
        // it.
        Files.createDirectories(outputDirectory);
        List<Path> outputs = new ArrayList<>();
        for (VersionRangePlanner.VersionRange range : new VersionRangePlanner().plan(
                gameVersions.getMinVersion(), gameVersions.getMaxVersion(), request.selectedVersions(), gameVersions)) {
            // Example: with ordered versions 1.20.1, 1.20.2, 1.20.4, 1.21.10 and the range 1.20.2
            // to 1.20.4, the indexes are 1 and 2, so subList(1, 3) gives 1.20.2 and 1.20.4.
            List<String> rangeVersions = orderedVersions.subList(
                    orderedVersions.indexOf(range.minimumVersion()), orderedVersions.indexOf(range.maximumVersion()) + 1);
            for (String packName : configs.packsSplit.keySet()) {
                // An asset with maxGameVersion 1.20.1 passes this filter for the 1.20.1 range but
                // not for a range holding only 1.20.2.
                List<Processor.ProcessedAsset> packAssets = assets.stream()
                        .filter(asset -> asset.targetPacks != null && asset.targetPacks.contains(packName))
                        .filter(asset -> rangeVersions.stream().anyMatch(version -> Packager.supportsVersion(asset, configs, version)))
                        .toList();
                // A pack with no matching assets produces no file at all, not even an empty
                // archive.
                if (packAssets.isEmpty()) continue;

                String name = outputName(request, packName, range);
                Path output;
                if (request.exportMode() == ExportMode.ZIP) {
                    output = outputDirectory.resolve(name + ".zip");
                    Packager.generatePackArchive(packName, packAssets, processor, configs, workspace, output.toFile(),
                            range.minimumVersion(), range.maximumVersion(), slices);
                } else {
                    output = outputDirectory.resolve(name);
                    // The archive is built first and then unpacked; the finally block deletes it
                    // whether packaging or extraction succeeds.
                    Path archive = Files.createTempFile(outputDirectory, name, ".zip");
                    try {
                        Packager.generatePackArchive(packName, packAssets, processor, configs, workspace, archive.toFile(),
                                range.minimumVersion(), range.maximumVersion(), slices);
                        // Clearing the old folder first removes files left by an earlier run,
                        // which extraction alone would keep.
                        BaseAssetsExporter.deleteDirectory(output);
                        extract(archive, output);
                    } finally {
                        Files.delete(archive);
                    }
                }
                // A path is recorded only after its archive or folder has been fully written.
                outputs.add(output);
                safeReporter.report("[INFO] Generated " + output);
            }
        }
        // The duration covers the whole run, including config loading and slicing.
        return new CompilationResult(outputs, Duration.ofNanos(System.nanoTime() - startedAt));
    }

    /**
     * SIMPLE gives the name GenerationStateManager checks for; VERSIONED adds the texture version
     * and the range's bounds, one bound when the range holds a single version.
     */
    private static String outputName(CompilationRequest request, String packName, VersionRangePlanner.VersionRange range) {
        String name = "Connected-" + packName;
        if (request.outputNameStyle() == OutputNameStyle.SIMPLE) {
            return name;
        }
        // Example: texture version 3.0 and the range 1.20.2 to 1.20.4 give
        // Connected-Paths-3.0-1.20.2-1.20.4, while the range 1.20.1 to 1.20.1 gives
        // Connected-Paths-3.0-1.20.1.
        name += "-" + request.textureVersion() + "-" + range.minimumVersion();
        return range.minimumVersion().equals(range.maximumVersion()) ? name : name + "-" + range.maximumVersion();
    }

    /**
     * The target folder has just been deleted, so the parent directories of each entry are created
     * as that entry is reached.
     */
    private static void extract(Path archive, Path folder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = folder.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                // Copying from a ZipInputStream stops at the end of the current entry, so the next
                // getNextEntry call moves on to the following entry.
                Files.copy(zip, target);
            }
        }
    }
}
