/*
 * Copies a fixed set of top-level workspace directories into a target directory, replacing any
 * existing copies there. export checks the paths and then copies every listed directory that
 * exists into a staging directory created inside the target. Only after all copies succeed does it
 * delete each matching destination and move the staged copy into its place. It then removes the
 * staging directory even if a step failed. The returned count is the number of files visited by
 * copyDirectory, and deleteDirectory is package-visible for reuse.
 */
package com.fennera.core.compiler;

import com.fennera.core.logging.AppLogger;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

public final class BaseAssetsExporter {
    private static final AppLogger LOGGER = AppLogger.get(BaseAssetsExporter.class);
    /**
     * Only these names are exported; any other workspace entry is ignored, and a listed name
     * missing from the workspace is skipped without error.
     */
    private static final List<String> BASE_DIRECTORIES = List.of(
            "config",
            "static_assets",
            "textures",
            "packs_imgs",
            "raw_textures"
    );

    public int export(Path workspaceDirectory, Path targetDirectory, CompilationReporter reporter) throws IOException {
        Path workspace = workspaceDirectory.toAbsolutePath().normalize();
        Path target = targetDirectory.toAbsolutePath().normalize();
        // A null reporter becomes the no-op reporter so the report calls below need no null
        // checks.
        CompilationReporter safeReporter = reporter == null ? CompilationReporter.NONE : reporter;
        // Validation runs on the absolute, normalized paths, so a target written as "ws/../ws/out"
        // normalizes to "ws/out", starts with the workspace, and is rejected.
        validateDirectories(workspace, target);

        Files.createDirectories(target);
        Path staging = Files.createTempDirectory(target, ".connected-paths-export-");
        int copiedFiles = 0;
        try {
            // Every directory is copied before any destination is touched, so a failure while
            // copying leaves the target's existing directories as they were.
            for (String directoryName : BASE_DIRECTORIES) {
                Path source = workspace.resolve(directoryName);
                if (!Files.isDirectory(source)) continue;
                copiedFiles += copyDirectory(source, staging.resolve(directoryName));
            }

            for (String directoryName : BASE_DIRECTORIES) {
                Path stagedDirectory = staging.resolve(directoryName);
                if (!Files.isDirectory(stagedDirectory)) continue;
                Path destination = target.resolve(directoryName);
                // The old destination is deleted first because Files.move with REPLACE_EXISTING
                // cannot replace a directory that is not empty.
                deleteDirectory(destination);
                Files.move(stagedDirectory, destination, StandardCopyOption.REPLACE_EXISTING);
                safeReporter.report("[INFO] Exported base directory: " + directoryName);
            }
        } finally {
            // After a successful run the staged directories have been moved out, so this usually
            // removes only the empty staging directory; on failure it removes partial copies.
            deleteDirectory(staging);
        }

        LOGGER.info("Exported {} base asset files to {}", copiedFiles, target);
        safeReporter.report("[INFO] Base asset export completed: " + copiedFiles + " files");
        return copiedFiles;
    }

    /**
     * The workspace must hold config and textures directories, and the target must not equal, lie
     * inside, or contain the workspace.
     */
    private static void validateDirectories(Path workspace, Path target) {
        if (!Files.isDirectory(workspace.resolve("config")) || !Files.isDirectory(workspace.resolve("textures"))) {
            throw new IllegalArgumentException("The workspace must contain config and textures directories");
        }
        if (target.equals(workspace) || target.startsWith(workspace) || workspace.startsWith(target)) {
            throw new IllegalArgumentException("The export target must not overlap the compiler workspace");
        }
    }

    private static int copyDirectory(Path source, Path destination) throws IOException {
        // A one-element array is used because the anonymous visitor can only capture effectively
        // final locals but must increment the count.
        final int[] copied = {0};
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                // The first visit is source itself, whose relative path is empty, so destination
                // is created too; empty subdirectories are recreated as well.
                Files.createDirectories(destination.resolve(source.relativize(directory)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Path target = destination.resolve(source.relativize(file));
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                copied[0]++;
                return FileVisitResult.CONTINUE;
            }
        });
        return copied[0];
    }

    /**
     * Deletes bottom-up: files in visitFile, then each directory once its children are gone; a
     * null or nonexistent path is a no-op.
     */
    static void deleteDirectory(Path directory) throws IOException {
        if (directory == null || !Files.exists(directory)) {
            return;
        }
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path current, IOException error) throws IOException {
                if (error != null) {
                    // An error raised while listing the directory is rethrown instead of
                    // attempting to delete a directory that may not be empty.
                    throw error;
                }
                Files.delete(current);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
